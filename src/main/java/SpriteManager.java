import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 25 reusable slots. The spawn methods never fill slot 0, and each
 * missile flies at the shotSpeed of the sprite that fired it.
 */
class SpriteManager 
{
	// Hold whatever number of sprites you need. Each sprite has different stats/ai/friendliness!
	Sprite[] sprites = new Sprite[25];

	// Random for AI decisions
	private static Random rand;

	// AI
	final int AI_NONE = 0;
	final int AI_FOLLOW = 1;
	final int AI_SWEEP = 2;
	final int AI_WANDER = 3;
	final int AI_BOSS = 4;
	final int AI_HUNT = 5;
	final int AI_ESCORT = 6;

	// Columns
	final int COL_TYPE = 0;
	final int COL_HEALTH = 1;
	final int COL_SPEED = 2;
	final int COL_FIRE_RATE = 3;
	final int COL_SCORE = 4;

	// Array of different enemy types.
	final int[][] templates = new int[][]{
			/*Y dir hp	sh	r	c	velX velY	dmg	fc	ft	ammo	mdmg	mspeed	ai	credits*/
			{ -1, -1, 1, 0, 0, 1, 1, 1, 2, 2, 8, 0, 0, 0, 3, 10 },
			{ -1, 1, 1, 0, 0, 1, 1, 1, 2, 2, 8, 0, 0, 0, 3, 10 },
			{ -1, -1, 3, 0, 0, 1, 2, 1, 4, 3, 10, 0, 0, 0, 1, 25 },
			{ -1, -1, 1, 0, 0, 1, 3, 1, 2, 0, 8, 0, 0, 0, 2, 20 },
			{ -1, 1, 10, 5, 100, 3, 2, 2, 2, 2, 8, 0, 0, 0, 2, 0 },
			{ -1, -1, 2, 1, 100, 4, 2, 2, 3, 4, 8, 0, 0, 0, 2, 30 },
			{ -1, -1, 4, 5, 100, 2, 1, 1, 2, 2, 8, 10, 1, 2, 1, 40 },
			{ -1, 1, 2, 0, 0, 2, 3, 3, 2, 1, 8, 0, 0, 0, 3, 40 },
			{ -1, -1, 2, 0, 0, 2, 3, 3, 2, 1, 8, 0, 0, 0, 3, 40 },
			{ -1, 1, 18, 10, 100, 4, 2, 2, 4, 1, 8, 3, 1, 1, 2, 0 },
			{ -1, -1, 7, 0, 0, 2, 2, 1, 2, 3, 10, 0, 0, 0, 2, 60 },
			{ -1, -1, 3, 0, 0, 2, 3, 2, 2, 4, 8, 0, 0, 0, 6, 50 },
			{ -1, -1, 14, 8, 100, 3, 1, 3, 4, 3, 6, 0, 0, 0, 2, 80 },
			{ -1, 1, 22, 12, 100, 1, 2, 2, 5, 2, 8, 5, 1, 1, 2, 0 },
			{ -1, -1, 1, 0, 0, 1, 1, 1, 2, 2, 8, 0, 0, 0, 6, 10 },
			{ -1, -1, 15, 6, 100, 4, 1, 1, 6, 4, 6, 10, 2, 2, 2, 100 },
			{ -1, -1, 12, 3, 100, 4, 1, 2, 5, 4, 7, 2, 1, 1, 2, 100 },
			{ -1, 1, 28, 15, 100, 1, 1, 1, 6, 2, 7, 10, 2, 2, 1, 0 },
			{ -1, 1, 12, 3, 100, 4, 1, 2, 5, 4, 7, 2, 1, 1, 3, 100 },
			{ -1, -1, 10, 0, 0, 2, 2, 2, 4, 1, 8, 0, 0, 0, 30, 40 },
			{ -1, -1, 4, 0, 0, 2, 1, 3, 5, 3, 5, 0, 0, 0, 3, 60 },
			{ -1, -1, 4, 0, 0, 2, 1, 3, 5, 3, 5, 0, 0, 0, 2, 100 },
			{ -1, -1, 4, 0, 0, 2, 1, 3, 5, 3, 5, 0, 0, 0, 6, 60 },
			{ -1, -1, 30, 20, 100, 3, 1, 1, 5, 4, 2, 3, 2, 1, 2, 150 },
			{ -1, -1, 3, 0, 0, 1, 2, 1, 4, 3, 10, 0, 0, 0, 30, 40 },
			{ -1, 1, 4, 5, 100, 2, 1, 1, 2, 2, 8, 10, 1, 2, 1, 40 },
			{ -1, -1, 30, 20, 100, 1, 1, 3, 3, 3, 4, 2, 1, 2, 2, 150 },
			{ -1, -1, 40, 20, 100, 4, 1, 1, 1, 1, 10, 15, 2, 2, 2, 200 },
			{ -1, -1, 3, 10, 100, 3, 1, 2, 1, 4, 8, 0, 0, 0, 50, 50 },
			{ -1, 1, 30, 18, 100, 1, 2, 2, 5, 2, 6, 10, 1, 3, 2, 0 },
			{ -1, -1, 2, 0, 0, 2, 3, 3, 2, 1, 8, 0, 0, 0, 6, 40 },
			{ -1, -1, 7, 0, 0, 2, 2, 1, 7, 3, 10, 6, 2, 2, 1, 100 },
			};

	// Name and sprite file
	final String[][] templateNames = new String[][]{
			// Name		Sprite
			{"Vorton Minus", "/enemyA.png"},
			{"Vorton Minus", "/enemyB.png"},
			{"Vorton Magus", "/enemyC.png"},
			{"Ragnex", "/enemyD.png"},
			{"Wing Man", "/shipB.png"},
			{"Ragnex Plus", "/enemyD.png"},
			{"Scorpo", "/enemyE.png"},
			{"Perisis", "/enemyF.png"},
			{"Perisis", "/enemyG.png"},
			{"Wing Man", "/shipD.png"},
			{"Fanto Vorton", "/enemyH.png"},
			{"Selzar", "/enemyI.png"},
			{"Hiyfon", "/enemyJ.png"},
			{"Wing Man", "/shipE.png"},
			{"Vorton Minus", "/enemyA.png"},
			{"Vee-fex", "/enemyK.png"},
			{"Vee-lux", "/enemyL.png"},
			{"Gunship", "/shipK.png"},
			{"Vee-lux", "/enemyM.png"},
			{"Slivon", "/enemyN.png"},
			{"Nexix", "/enemyO.png"},
			{"Nexix", "/enemyO.png"},
			{"Nexix", "/enemyO.png"},
			{"Juddervox", "/enemyP.png"},
			{"Vorton Magus", "/enemyC.png"},
			{"Scorpo", "/enemyT.png"},
			{"Judderdex", "/enemyR.png"},
			{"Krinddel", "/enemyS.png"},
			{"Selzar", "/enemyI.png"},
			{"Wing Man", "/shipI.png"},
			{"Perisis", "/enemyG.png"},
			{"Fanto Vorton", "/enemyH.png"}
	};

	// Whether a template is hostile or not
	final boolean[] templateHostile = new boolean[] {true,true,true,true,false,true,true,true,true,false,true,
			true,true,false,true,true,true,false,true,true,true,true,true,true,true,true,true,true,true,false,true,true};

	SpriteManager()
	{
		// Initialise all the sprites
		for(int i = 0; i < sprites.length; i++)
		{
			sprites[i] = new Sprite();
		}
	}

	// Spawn generic enemy
	boolean spawnTemplate(int type, int cX, int cY)
	{
		// Returns false when slots 1..24 are all alive, in which case nothing is spawned.
		boolean spawned = false;

		// Loop through all sprites
		for(int i = 1; i < sprites.length; i++)
		{
			// If an inactive sprite is found, spawn an enemy
			if(sprites[i].alive == false)
			{
				// type indexes templates, templateNames and templateHostile in parallel, so each
				// has 32 rows and type must be 0..31. The 16 template columns feed the constructor
				// in order, from y through credits.
				sprites[i] = new Sprite(templateNames[type][0], templateNames[type][1], 
									templates[type][0], templates[type][1], 
									templates[type][2], templates[type][3], 
									templates[type][4], templates[type][5], 
									templates[type][6], templates[type][7], 
									templates[type][8], templates[type][9], 
									templates[type][10], templates[type][11], 
									templates[type][12], templates[type][13], 
									templates[type][14], templates[type][15], 
									templateHostile[type], cX, cY);
				spawned = true;
				// Pushing i past the end stops at the first free slot.
				i = sprites.length; // Exit loop
			}
		}

		return spawned;
	}

	// Spawn specific enemy
	boolean spawnCustom(String n, String f, int x, int y, int dir, int hp, int sh, int r, int c, int vX, int vY, int fc, int fco,
			int ft, int am, int md, int ms, int ai, int sc, boolean hostile, int mx, int my)
	{
		boolean spawned = false;

		// Loop through all sprites
		for(int i = 1; i < sprites.length; i++)
		{
			// If an inactive sprite is found, spawn an enemy
			if(sprites[i].alive == false)
			{
				sprites[i] = new Sprite(n, f, y, dir, hp, sh, r, c, vX, vY, fc, fco, ft, am, md, ms, ai, sc, hostile, mx, my);
				// x is set after construction because the constructor places non-player sprites
				// just off an edge.
				sprites[i].x = x;
				spawned = true;
				i = sprites.length; // Exit loop
			}
		}

		return spawned;
	}

	// Update all sprites
	void updateAll()
	{
		// Check for collisions
		for(int k = 1; k < sprites.length; k++)
		{
			// Collisions use last tick's positions, since updates run afterwards. k starts at 1,
			// so slot 0 only takes part as j. A freed slot keeps its health and firing, so alive
			// is checked too.
			if(sprites[k].alive && sprites[k].health > 0)
			{
				for(int j = 0; j < sprites.length; j++)
				{
					// Hit enemies with weapon
					if(sprites[k].firing)
					{
						// If there was a collision, deal weapon's damage
						if(sprites[j].alive && sprites[j].hostile != sprites[k].hostile)
						{
							
							// A beam hits any opposing sprite ahead whose height band contains the
							// shooter's y, at any distance. It deals collisionDamage, not
							// missileDamage, on every tick that firing stays set.
							if(sprites[k].direction == -1 && (sprites[j].x < sprites[k].x) && (sprites[k].y < (sprites[j].y + sprites[j].image.getHeight()/2)) && (sprites[k].y > (sprites[j].y - sprites[j].image.getHeight()/2)))
							{
								// Collision detected
								sprites[j].takeDamage(sprites[k].collisionDamage);
							} else if(sprites[k].direction == 1 && (sprites[j].x > sprites[k].x) && (sprites[k].y < (sprites[j].y + sprites[j].image.getHeight()/2)) && (sprites[k].y > (sprites[j].y - sprites[j].image.getHeight()/2)))
							{
								// Collision detected
								sprites[j].takeDamage(sprites[k].collisionDamage);
							}
						}
					}

					// Check for and deal collision damage for sprites, each pair once with j below k
					if(j < k && sprites[j].alive && sprites[k].hostile != sprites[j].hostile)
					{
						if(((sprites[k].x + sprites[k].image.getWidth()/2) > (sprites[j].x - sprites[j].image.getWidth()/2)) && 
								((sprites[k].x - sprites[k].image.getWidth()/2) < (sprites[j].x + sprites[j].image.getWidth()/2)) &&
								((sprites[k].y + sprites[k].image.getHeight()/2) > (sprites[j].y - sprites[j].image.getHeight()/2)) &&
								((sprites[k].y - sprites[k].image.getHeight()/2) < (sprites[j].y + sprites[j].image.getHeight()/2)))
						{
							// Collision detected, each side takes the other's health as damage
							int temp = sprites[k].health;
							// k's health is saved first because this call changes it before j is
							// damaged. For example, with k at 3 and j at 5, k takes 5 and j takes
							// 3, with shields absorbing first.
							sprites[k].takeDamage(sprites[j].health);
							sprites[j].takeDamage(temp);
						}
					}
				}
			}
		}

		for(int i = 0; i < sprites.length; i++)
		{
			// Update all active sprites
			if(sprites[i].alive == true)
			{
				sprites[i].update();
			}

			// Disable any sprites that are off screen
			if(sprites[i].x < 0 - 2 * sprites[i].image.getWidth() || sprites[i].x > sprites[i].canvasX + 2 * sprites[i].image.getWidth())
			{
				// A sprite more than two image widths past either edge is freed. For example, a 16
				// px image is dropped at x below -32.
				sprites[i].alive = false;
			}

			// Set the sprite's accelleration to something depending on its AI
			if(sprites[i].alive == true && sprites[i].ai != AI_NONE)
			{
				int target = 0;
				
				// Bosses look for a target in both directions, others only in front
				if(sprites[i].ai == AI_BOSS)
				{
					// Bosses search both directions. Others search only the way they face.
					target = findTarget(i, 0);
				} else
				{
					target = findTarget(i, sprites[i].direction);
				}

				if(sprites[i].ai > AI_ESCORT)
				{
					// ai above 6 counts down one per update, then acts as AI_ESCORT. Until then
					// the sprite moves along its direction without tracking y. Template ai 30
					// becomes 6 on its 24th update.
					sprites[i].ai--;
				}

				if(sprites[i].ai != AI_SWEEP && sprites[i].ai != AI_BOSS && sprites[i].ai != AI_HUNT)
				{
					sprites[i].velX += sprites[i].direction;
				} else if(sprites[i].ai == AI_BOSS)
				{
					if(target == -1)
					{
						// Default movement
						sprites[i].velX += sprites[i].direction;
					} else if(sprites[target].x < sprites[i].x) 
					{
						// Stay right
						sprites[i].velX--;
					} else
					{
						// Retreat
						sprites[i].velX++;
					}
				} else if(sprites[i].ai == AI_HUNT)
				{
					// Hunters advance to two thirds of the width and then halt. For example,
					// canvasX 240 stops them at x 160 or less.
					if(sprites[i].x > (sprites[i].canvasX / 3 * 2))
					{
						// Forward
						sprites[i].velX--;
					} else
					{
						// Stop and wait for attack
						sprites[i].velX = 0;
					}
				} else if(sprites[i].direction == -1 && target>-1)
				{
					// Facing left, the sprite holds 20 to 25 px to the right of its target. Facing
					// right, it holds 20 to 25 px to the left.
					if(sprites[i].x > (sprites[target].x + 25))
					{
						// Forward to enemy
						sprites[i].velX -= 1;
					} else
						if(sprites[i].x > (sprites[target].x + 20) && sprites[i].x < (sprites[target].x + 25))
						{
							// Stay still
							sprites[i].velX = 0;
						} else
						{
							// Reverse from enemy
							sprites[i].velX+=1;
						}	
				}
				else if(target > -1)
				{
					if(sprites[i].x < (sprites[target].x - 25))
					{
						// Forward to enemy
						sprites[i].velX += 1;
					} else
						if(sprites[i].x > (sprites[target].x - 25) && sprites[i].x < (sprites[target].x - 20))
						{
							// Stay still
							sprites[i].velX = 0;
						} else
						{
							// Reverse from enemy
							sprites[i].velX-=1;
						}	
				}else {sprites[i].velX = 0;}

				// Y axis
				
				if(target<0) { sprites[i].velY = 0; }
				else if(sprites[i].ai == AI_ESCORT || sprites[i].ai == AI_BOSS || sprites[i].ai == AI_SWEEP || sprites[i].ai == AI_HUNT)
				{
					// y steps 1 toward the target each tick, and velYLimit caps the build-up.
					if((sprites[i].y - sprites[target].y) < 0) {sprites[i].velY += 1;}
					else if((sprites[i].y - sprites[target].y) > 0) {sprites[i].velY -= 1;}
					else {sprites[i].velY = 0;}

				}

				if(sprites[i].ai == AI_WANDER)
				{
					// The seed adds i so sprites updated in the same millisecond get different
					// values.
					rand = new Random(System.currentTimeMillis() + i);
					// Y axis movement according to target
					if((sprites[i].y > (sprites[i].targetY - 5)) && (sprites[i].y < (sprites[i].targetY + 5)))
					{
						// Generate a new target
						sprites[i].targetY = Math.abs(rand.nextInt() % sprites[i].canvasY) + sprites[i].y - sprites[i].canvasY/2;
						if(sprites[i].targetY < 0) sprites[i].targetY = 0;
						if(sprites[i].targetY > sprites[i].canvasY) sprites[i].targetY = sprites[i].canvasY;
					} else if(sprites[i].y > sprites[i].targetY)
					{
						sprites[i].velY--;
					} else if(sprites[i].y < sprites[i].targetY)
					{
						sprites[i].velY++;
					}
				}

				// Shoot target if requested facing the right way and in range
				sprites[i].firing = false;
				// fireDelay must exceed fireTime, so fireTime 8 allows a shot at most every 9
				// ticks. Sprites with collisionDamage 0 never fire beams.
				if(sprites[i].health > 0 && sprites[i].collisionDamage > 0 && sprites[i].fireDelay > sprites[i].fireTime)
				{
					// The fire band is the target's half height plus 15 px on either side of its
					// centre.
					for(int j = 0; j < sprites.length; j++)
					{
						// Only fire if a live enemy is in a line and in front of them
						if(sprites[j].alive && sprites[j].health > 0 && sprites[i].hostile != sprites[j].hostile)
						{
							// Target is in the line of fire
							if(sprites[i].direction == -1 && (sprites[j].x < sprites[i].x) && (sprites[i].y < (sprites[j].y + sprites[j].image.getHeight()/2 + 15)) 
									&& (sprites[i].y > (sprites[j].y - sprites[j].image.getHeight()/2 - 15)))
							{
								sprites[i].firing = true;
								sprites[i].fireDelay = 0;

							} else if(sprites[i].direction == 1 && (sprites[j].x > sprites[i].x) && (sprites[i].y < (sprites[j].y + sprites[j].image.getHeight()/2 + 15)) 
									&& (sprites[i].y > (sprites[j].y - sprites[j].image.getHeight()/2 - 15)))
							{
								sprites[i].firing = true;
								sprites[i].fireDelay = 0;
							}
						}
					}
				}

				// Fire missiles if requested to and have ammo and at random times
				rand = new Random(System.currentTimeMillis() + i);
				// The test is true for remainders 1 and -1, so it passes roughly one tick in 70.
				if(sprites[i].ammo > 0 && sprites[i].health > 0 && (Math.abs(rand.nextInt() % 70) == 1))
				{
					sprites[i].ammo--;
					// A missile is a sprite whose health is missileDamage, so it deals that amount
					// on contact through the health swap. It uses AI_BOSS and the firing sprite's
					// shotSpeed on both axes, and it is dropped when no slot is free.
					spawnCustom("Missile", "/missile1.png", sprites[i].x, sprites[i].y, sprites[i].direction, sprites[i].missileDamage, 0, 0, 0,
							sprites[i].shotSpeed, sprites[i].shotSpeed, 0, 0, 0, 0, 0, 0, 4, 1, sprites[i].hostile, sprites[i].canvasX, sprites[i].canvasY);
				}
				
				// Fighter escort
				int[] escorts = new int[] {1,3,2,6};
				// Hunters spawn a 5 hp fighter about once in 50 updates. Its ai is drawn from
				// escorts, and it is placed at the hunter's position.
				if(sprites[i].ai == AI_HUNT && sprites[i].health > 0 && (Math.abs(rand.nextInt() % 50) == 1))
				{
					spawnCustom("Boss Fighter", "/bossFighter.png", sprites[i].x, 
							sprites[i].y, 
							sprites[i].direction, 5,0, 0, 0, 2, 2, 3, 4, 7, 0, 0, 0, 
							escorts[Math.abs(rand.nextInt() % escorts.length)], 
							30, sprites[i].hostile, sprites[i].canvasX, sprites[i].canvasY);
				}
			}
		}
	}

	// Draw all active sprites
	void drawAll(Graphics gr)
	{
		for(int i = 0; i < sprites.length; i++)
		{
			if(sprites[i].alive == true)
			{
				sprites[i].draw(gr);
			}
		}
	}

	// Count active
	int countActive()
	{
		int active = 0;
		for(int i = 0; i < sprites.length; i++)
		{
			if(sprites[i].alive == true)
			{
				active++;
			}
		}

		return active;
	}

	// Count allies
	int countAllies()
	{
		int active = 0;
		for(int i = 0; i < sprites.length; i++)
		{
			if(sprites[i].alive == true && sprites[i].hostile == false)
			{
				active++;
			}
		}

		return active;
	}

	// Find target to shoot at
	int findTarget(int you, int dir)
	{
		int target = -1;
		// Only vertical distance counts, and targets 1000 px or more apart are ignored. The strict
		// less-than keeps the lower index on ties. dir 0 searches both sides.
		int distance = 1000;
		int cDist;

		// Find closest target
		for(int j = 0; j < sprites.length; j++)
		{
			// Only look for a target if facing correctly
			if(sprites[j].alive && sprites[j].hostile != sprites[you].hostile && ((dir < 0 && sprites[j].x < sprites[you].x) || 
					( dir > 0 && sprites[j].x > sprites[you].x) || dir == 0))
			{
				// Check the Y distance
				cDist = sprites[you].y - sprites[j].y;
				if(cDist < 0)
				{
					// cDist - 2*cDist equals -cDist, making the distance positive.
					cDist = cDist - cDist*2;//make the distance ABSOLUTE
				}
					
				if(cDist < distance)
				{
					// Target found
					target = j;
					distance = cDist;
				}
			}
		}

		return target;
	}
}
