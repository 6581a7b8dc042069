import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ship, missile or player. A dead sprite keeps its slot. Health 0 starts the debris burst,
 * negative health counts the burst down, and alive turns false once health drops below -20.
 */
class Sprite
{
	// Random for AI
	Random rand;
	
	// Graphics
	String name;
	String imagePath;
	Image image;
	int x;
	int y;
	
	// Movement
	int velX;
	int velY;
	int health;
	int initialHealth;
	int shield;
	int maxShield;
	int shieldTimer;
	int shieldTimerMax;
	int colour;
	int direction; // -1 moving left, 0 not moving, 1 moving right
	int velLimit;
	int velYLimit;
	int collisionDamage;
	int colourFire;
	int fireTime;
	boolean firing;
	int ammo;
	int initialAmmo;
	int missileDamage;
	int shotSpeed;
	int ai; // 0 no ai (player), >0 various ai types
	boolean alive; // false destroys object
	boolean flashOn; // Blank out the shields for one frame
	int fireDelay; // Ticks since the last shot
	int targetY; // Y position to move towards
	int[][] deathDebrisPosition = new int[12][5]; // Contains [x], [y], [dx], [dy], [lifetime]
	int credits;
	boolean hostile;
	boolean dead; // Set when a hostile sprite is destroyed
	
	// Screen dimensions
	int canvasX;
	int canvasY;

	// Ai Values
	final int AI_NONE = 0;
	final int AI_FOLLOW = 1;
	final int AI_SWEEP = 2;
	final int AI_WANDER = 3;
	final int AI_BOSS = 4;
	final int AI_HUNT = 5;
	final int AI_ESCORT = 6;

	// Colours
	final int COLOUR_BLUE = 0;
	final int COLOUR_GREEN = 1;
	final int COLOUR_RED = 2;
	final int COLOUR_WHITE = 3;
	final int COLOUR_YELLOW = 4;
	final int[][] colourSet = new int[][]{
			{0,0,255},	//Blue
			{0,255,0},	//Green
			{255,0,0},	//Red
			{255,255,255},//White
			{255, 255, 0}};//Yellow

	// Default constructor, sets everything as inactive and move it off screen
	Sprite()
	{
		// Set as inactive
		alive = false;

		// Start off screen 
		x = -1000;
		y = -1000;
		
		// Placeholder slot. alive false keeps it out of updating, drawing and hit tests.
		try
		{
			// Try to load image
			image = Image.createImage("/null.png");
		} catch (IOException e) {}
	}


	// Initialise the sprite
	Sprite(String name, String file, int y, int direction, int health, int shield, int shieldTime,
			int c, int velLimit, int velYLimit, int collisionDamage, int colourFire, int fireTime, int ammo, 
			int wepDamage, int shotSpeed, int ai, int credits, boolean hostile, int maxX, int maxY)
	{
		// So we know what it is
		this.name = name;
		imagePath = file;

		// Create the image
		try
		{
			image = Image.createImage(file);
		} catch (IOException e) {}

		// Start off the screen
		if(ai == AI_NONE)	// Start on screen
		{
			// The player (AI_NONE) starts 15 px in from the left. Others start one image width
			// past the edge behind their direction of travel.
			x = 0 + 15;
		} else if(direction == 1)
		{
			x = 0 - image.getWidth();
		} else
		{
			x = maxX + image.getWidth();
		}

		// Create random
		rand = new Random(System.currentTimeMillis());

		if(y < 0)
		{
			// A negative y asks for a random row in 0..maxY-1, so maxY must be positive in that
			// case.
			this.y = Math.abs(rand.nextInt() % maxY);
		} else this.y = y;

		this.direction = direction;

		// Start it's movement
		if(ai == AI_NONE)
		{
			velX = 0;
		} else
		{
			velX = this.direction;
		}
		velY = 0;

		// Store values
		this.health = health;
		initialHealth = health;
		
		// Shield
		this.maxShield = shield;
		this.shield = shield;
		shieldTimer = 0;
		// One shield point regenerates every shieldTimerMax+1 ticks. For example, shieldTime 100
		// gives one point per 101 ticks.
		this.shieldTimerMax = shieldTime;
		
		colour = c;
		this.velLimit = velLimit;
		this.velYLimit = velYLimit;
		this.collisionDamage = collisionDamage;
		this.colourFire = colourFire;
		this.fireTime = fireTime;
		firing = false;
		this.ammo = ammo;
		initialAmmo = ammo;
		missileDamage = wepDamage;
		this.shotSpeed = shotSpeed;
		this.ai = ai;

		if(ai < 0)
		{
			rand = new Random(System.currentTimeMillis());
			int r = Math.abs(rand.nextInt() % 6);
			r++;
		}
		this.credits = credits;
		this.hostile = hostile;

		// Boundaries
		canvasX = maxX;
		canvasY = maxY;

		alive = true;
		flashOn = false;
		dead = false;

		// Start firing cooldown at 0
		fireDelay = 0;

		targetY = this.y;
	}

	void draw(Graphics gr)
	{
		// Draw sprite if it's alive
		if(health > 0)
		{
			// Draw gun line if firing
			if(firing)
			{
				// Dim the colour 
				int r = 0;
				int g = 0;
				int b = 0;

				// Dimming subtracts 200 per channel and floors at 0. For example, red 255,0,0
				// becomes 55,0,0.
				if((colourSet[colourFire][0] - 200) < 0)
				{
					r = 0;
				} else r = colourSet[colourFire][0] - 200;

				if((colourSet[colourFire][1] - 200) < 0)
				{
					g = 0;
				} else g = colourSet[colourFire][1] - 200;

				if((colourSet[colourFire][2] - 200) < 0)
				{
					b = 0;
				} else b = colourSet[colourFire][2] - 200;

				// Draw dimmed top part
				gr.setColor(r, g, b);
				if(direction < 0)
				{
					// The beam has no length limit and runs from the ship to the screen edge it
					// faces.
					gr.drawLine(x, y-1, 0, y-1);
				} else
				{
					gr.drawLine(x, y-1, canvasX, y-1);
				}

				// Draw dimmed bottom part
				if(direction < 0)
				{
					gr.drawLine(x, y+1, 0, y+1);
				} else
				{
					gr.drawLine(x, y+1, canvasX, y+1);
				}

				// Draw bright middle
				gr.setColor(colourSet[colourFire][0],colourSet[colourFire][1],colourSet[colourFire][2]);
				if(direction < 0)
				{
					gr.drawLine(x, y, 0, y);
				}
				else
				{
					gr.drawLine(x, y, canvasX, y);
				}
			}

			// Draw avatar
			gr.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);

			// Set the shield colour
			gr.setColor(colourSet[colour][0], colourSet[colour][1], colourSet[colour][2]);
			// Inner shield
			if(shield > (maxShield/4))
			{
				// The inner ring shows only while shield is above a quarter of its maximum, using
				// integer division. maxShield 5 gives a limit of 1, so it needs shield 2 or more.
				gr.drawRoundRect(x - image.getWidth()/2 - 4, y - image.getHeight()/2 - 4, image.getWidth() + 8, image.getHeight() + 8, image.getWidth() + 8, image.getHeight() + 8);
			}

			// Dim the outer spheres
			int r = 0;
			int g = 0;
			int b = 0;

			if((colourSet[colour][0] - 200) < 0)
			{
				r = 0;
			} else r = colourSet[colour][0] - 200;

			if((colourSet[colour][1] - 200) < 0)
			{
				g = 0;
			} else g = colourSet[colour][1] - 200;

			if((colourSet[colour][2] - 200) < 0)
			{
				b = 0;
			} else b = colourSet[colour][2] - 200;

			gr.setColor(r, g, b);
			// Outer shield
			if(shield > 0)
			{
				gr.drawRoundRect(x - image.getWidth()/2 - 5, y - image.getHeight()/2 - 5, image.getWidth() + 10,
										 image.getHeight() + 10, image.getWidth() + 10, image.getHeight() + 10);
									
			}

			// flashOn paints both rings black for this one frame and is cleared here, so it must
			// be set again for every frame it should show.
			if(flashOn)
			{
				gr.setColor(0,0,0);
				// Inner shield
				gr.drawRoundRect(x - image.getWidth()/2 - 4, y - image.getHeight()/2 - 4, image.getWidth() + 8, image.getHeight() + 8, image.getWidth() + 8, image.getHeight() + 8);

				// Outer shield
				gr.drawRoundRect(x - image.getWidth()/2 - 5, y - image.getHeight()/2 - 5, image.getWidth() + 10,
										 image.getHeight() + 10, image.getWidth() + 10, image.getHeight() + 10);
				flashOn = false;
			}

		} else 
		{
			// Draw death debris
			gr.setColor(deathDebrisPosition[0][4], deathDebrisPosition[0][4], 0);
			for(int i = 0; i < deathDebrisPosition.length; i++)
			{
				gr.drawLine(deathDebrisPosition[i][0], deathDebrisPosition[i][1], deathDebrisPosition[i][0], deathDebrisPosition[i][1]);
			}
		}

		// The player's beam lasts one drawn frame. AI sprites have firing cleared in
		// SpriteManager.updateAll instead.
		if(ai == AI_NONE) firing = false;
	}

	// Update for a frame
	void update()
	{
		// Acceleration and speed calculations
		if(velX > velLimit) velX = velLimit;
		if(velX < -velLimit) velX = -velLimit;
		if(velY > velYLimit) velY=velYLimit;
		if(velY < -velYLimit) velY=-velYLimit;

		x += velX;
		y += velY;

		// Limit to canvas
		if(x < 0 && ai == AI_NONE) x = 0;
		if(x > canvasX && ai == AI_NONE) x = canvasX;
		if(y < 0) y = 0;
		if(y > canvasY) y = canvasY;
		
		// Count ticks since the last shot
		fireDelay++;
				
		// Update shield
		if(shield < maxShield)
		{
			
			shieldTimer++;
			if(shieldTimer > shieldTimerMax)
			{
				shield++;
				shieldTimer = 0;
			}
		}

		// Reduce the death debris to nothing
		if(health == 0)
		{
			// Setup the debris 
			for(int i = 0; i < deathDebrisPosition.length; i++)
			{
				// Store position of death
				deathDebrisPosition[i][0] = x;
				deathDebrisPosition[i][1] = y;

				// Set velocity of each bit of debris
				rand = new Random(System.currentTimeMillis() + i);
				// Each piece gets its own seed through +i. Velocity is 0..4 minus 2, giving -2..2
				// px per tick on each axis.
				deathDebrisPosition[i][2] = Math.abs(rand.nextInt() % 5) - 2;
				deathDebrisPosition[i][3] = Math.abs(rand.nextInt() % 5) - 2;
				deathDebrisPosition[i][4] = 200;
			}
			// Moving health to -1 ensures the burst is set up only once.
			health--;

		} else if(health < 0 && alive == true)
		{
			// Starting from -1, health reaches -21 on the 20th tick, which frees the slot. The
			// fade reaches 0 on that same tick.
			health--;
			
			// Move the debris and fade it out over time
			for(int i = 0; i < deathDebrisPosition.length; i++)
			{
				// Move debris
				deathDebrisPosition[i][0] += deathDebrisPosition[i][2];
				deathDebrisPosition[i][1] += deathDebrisPosition[i][3];

				// Fade out
				deathDebrisPosition[i][4] -= 10;
				if(deathDebrisPosition[i][4] < 0) { deathDebrisPosition[i][4] = 0; }
			}
			
			// Kill the sprite
			if(health < -20)
			{
				alive = false;
			}
		}

	}

	/**
	 * Shields soak damage first and only the excess reaches health. For example, 7 damage on
	 * shield 3 leaves shield 0 and costs 4 health. Hits on a sprite already at health 0 or below
	 * are ignored.
	 */
	void takeDamage(int t)
	{
		if(alive && health > 0)
		{
			// Don't take damage if -ve
			if(t < 0)
			{
				t = 0;
			}
			
			// Strip shields if not enough to absorb damage
			if(t > shield)
			{
				t = t - shield;
				shield = 0;
				health -= t;
			} else
			{
				shield -= t;
			}
	
			// Die?
			if(health <= 0)
			{
				// Clamp to exactly 0 so the next update starts the debris burst. Hostile sprites
				// also raise dead.
				health = 0;
				if(hostile == true)
				{
					dead = true;
				}
			}
		}
	}

}
