public final class EnemyAi extends GameEngine 
{
	private static final byte[] frameTable = { 4, 1, 2, 1, 0, 1, 2, 3, 2 };

	public EnemyAi(int slotIdx) 
	{
		super();

		// start at the slot's first level, stepping back onto a preceding "bc" level
		super.levelIndex = levelStartIndex[slotIdx];
		if ( (super.levelIndex > 0) && (levelNames[super.levelIndex-1].charAt(0) == 'b') && (levelNames[super.levelIndex-1].charAt(1) == 'c') )
			super.levelIndex--;

		pendingId = 0;
		started = false;
		hitStop = 0;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// loads the text resources and the first level
	protected final void loadAssets()
	{
		try
		{
			GameScreen.gameStarted = false;
			GameScreen.sceneChanging = true;
			super.gameState = 5;

			// texts
			GameScreen.textBuffer = GameScreen.getText("h.cxt", 1);
			super.levelTexts = GameScreen.getTextParts("m.cxt", 2);

			// level hints
			super.levelHints = GameScreen.getTextParts("g.cxt", 1);

			GameScreen.freeMemory();

			loadLevel();
		}
		catch ( Exception e ) { }
	}
	/////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////
	// clears the level data and refreshes the status bar
	public final void reset()
	{
		clearLevelData();
		refreshHud();
	}
	//////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////
	// sets the first redraw flag
	public final void setRedrawFlag() 
	{
		redrawFlags |= 0x1;
	}
	/////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// main game update, based on the game state
	public final void update()
	{
		GameScreen.gameStarted = false;
		GameScreen.sceneChanging = true;

		if ( lastState != gameState )
		{
			lastState = gameState;
		}

		if ( suspended )
		{
			updateScene();
			return;
		}

		if ( GameScreen.isKeyPressed( 4194304 ) ) enter();

		switch ( lastState )
		{
			case 1: // game active
			case 2:
			{
				// keep the previous position for the camera scroll
				prevX = playerX;
				prevY = playerY;
				prevFixedX = playerXFixed;

				// Shift the oldest value first; swapping these two lines would lose one frame of
				// history and break the three-frame ground test.
				prevVelY2 = prevVelY;
				prevVelY = velY;

				updatePhysics();
				updateMovement();

				if ( gameState != 2 )
					playerSprite.update();

				updateVisibility();

				if ( gameState != 2 )
				{
					// on the ground when the vertical speed stayed zero for three frames
					boolean isOnGround = (velY == 0 && prevVelY == 0 && prevVelY2 == 0);

					if ( isOnGround && !canJump )
					{
						canJump = true;
					}

					// tick down invincibility
					if ( invulnTimer > 0 )
						invulnTimer--;

					physicsEnabled = true;
					boolean applyFriction = true;
					boolean moveEnabled = true;
					boolean swinging = false;
					crouching = false;

					if ( coyoteTimer > 0 )
						coyoteTimer--;

					switch ( actionState )
					{
						case 0: // idle / running
						{
							if ( actionCooldown <= 0 )
							{
								if ( GameScreen.isKeyPressed( 1024 ) )
								{
									actionState = 16;
									break;
								}

								if ( projectile == null && GameScreen.isKeyPressed( 256 ) ) // shoot
								{
									// With no ammo, id 32 is fired and nothing is used up.
									byte ammoId = (ammo > 0) ? ammoType : (byte)32;
									int projectileX = playerX + facing * 6;
									int projectileY = playerY - 26;
									int vx = 128 * facing;

									// A negative slot leaves projectile null, so a shot can be
									// tried again.
									int slot = findFreeSprite( 0, 0 );
									short[] shot;
									if ( slot < 0 )
										shot = null;
									else
									{
										shot = sprites[slot];
										shot[0] = (short)ammoId;
										shot[6] = 1;
										shot[2] = (short)projectileX;
										shot[3] = (short)projectileY;
										shot[7] = (short)vx;
										shot[10] = 0;
										shot[9] = 0;
										shot[8] = 3;
										activateSprite( slot, 0 );
									}
									projectile = shot;

									if ( ammo > 0 )
									{
										ammo--;
										redrawFlags |= 0x8;
									}

									playerSprite.setAnimation( (facing > 0)?"pr":"pl" );
									actionState = 15;
									break;
								}

								// kick
								else if ( GameScreen.isKeyPressed( 4 ) )
								{
									actionState = 4;
									playerSprite.setAnimation( (facing > 0)?"lkr":"lkl" );
									break;
								}

								boolean processedJump = false;

								// Set by the punch state when the next punch was queued during the
								// animation.
								if ( jumpBuffer > 0 ) { processedJump = true; } // queued punch
								else if ( GameScreen.isKeyPressed( 16 ) ) 
								{
									// punch at a solid sprite close on the right
									int collide = 0;
									for (int i = 0; i < sprites.length; i++) 
									{
										short[] sprite = sprites[i];
										if ((sprite[6] & 2) == 0 || (sprite[6] & 0x10) == 0) continue;
										if (sprite[2] <= playerX) continue;

										// Gap between the two edges, the distance minus both half
										// widths.
										int dx = sprite[2] - playerX - (halfWidth + sprite[4]);
										int dy = sprite[3] - playerY;

										// Only sprites that overlap the player's body vertically
										// count.
										if (dy >= sprite[5] || dy <= -bodyHeight) continue;

										// A gap under 20 px gives a plain punch. From 20 to 39,
										// jumpCount is set to 2 so the increment below makes it 3,
										// the kick.
										if (dx < 20) { collide = 1; break; }
										if (dx < 40) { collide = 2; break; }
									}
									if ( collide > 0 )
									{
										if ( collide == 2 )
											jumpCount = 2;
										facing = 1;

										processedJump = true;
									}
								}
								else if ( GameScreen.isKeyPressed( 8 ) ) 
								{
									// punch at a solid sprite close on the left
									int collide = 0;
									for (int i = 0; i < sprites.length; i++) 
									{
										short[] sprite = sprites[i];
										if ((sprite[6] & 2) == 0 || (sprite[6] & 0x10) == 0) continue;
										if (sprite[2] >= playerX) continue;

										int dx = playerX - sprite[2] - (halfWidth + sprite[4]);
										int dy = sprite[3] - playerY;

										if (dy >= sprite[5] || dy <= -bodyHeight) continue;

										if (dx < 20) { collide = 1; break; }
										if (dx < 40) { collide = 2; break; }
									}
									if ( collide > 0 )
									{
										if ( collide == 2 )
											jumpCount = 2;
										facing = -1;

										processedJump = true;
									}
								}

								if ( processedJump ) 
								{
									jumpCount++;

									actionState = 2;
									// The third hit of the combo reaches 40 instead of 20.
									if ( jumpCount == 3 ) // third hit is a kick
									{
										triggerDamage( facing, -40, 40 );
										jumpBuffer = 0;

										playerSprite.setAnimation( (facing > 0)?"kr":"kl" );
										spawnEffect( playerX + 26 * facing, playerY - 26, facing > 0 ? 3 : 4, 0, 0 );
										break;
									}

									triggerDamage( facing, -40, 20 );
									jumpBuffer = 0;

									spawnEffect( playerX + 26 * facing, playerY - 26, facing > 0 ? 3 : 4, 0, 0 );
									playerSprite.setAnimation( (facing > 0)?"pr":"pl" );
									break;
								}
							}
							else
								actionCooldown--;

							// A queued punch blocks running and jumping this frame.
							boolean allowMovement = (jumpBuffer <= 0);

							if ( GameScreen.isKeyPressed( 1 ) ) // throw the hook
							{
								actionState = 6;
								launchProgress = 0;
								playerSprite.playOnce( (facing > 0)?"fr":"fl" );
								hookSprite.setAnimation( (facing > 0)?"hookr":"hookl" );
								break;
							}

							if ( allowMovement )
							{
								if ( GameScreen.isKeyHeld( 16 ) )
								{
									applyFriction = false;
									facing = 1;

									// velX is 16.16: 58982 is about 0.9 px per frame added on the
									// ground, 29491 about half that in the air.
									if ( velY == 0 )
										velX += 58982;
									else
										velX += 29491;

									if ( velX > maxVelX ) velX = maxVelX;
								}
								else if ( GameScreen.isKeyHeld( 8 ) )
								{ 
									applyFriction = false;
									facing = -1;

									if ( velY == 0 )
										velX -= 58982;
									else
										velX -= 29491;

									if ( velX < -maxVelX ) velX = -maxVelX;
								}

								if ( canJump && GameScreen.isKeyPressed( 2 ) ) // jump
								{
									triggerDamage( facing, -30, 20 );
									triggerDamage( -facing, -30, 20 );
									spawnEffect( playerX - halfWidth, playerY, 8, 0, 0 );
									spawnEffect( playerX + halfWidth, playerY, 9, 0, 0 );

									canJump = false;
									velY = jumpSpeed;
									actionState = 1;

									playerSprite.setAnimation( (facing > 0)?"jr":"jl" );
									break;
								}
							}

							// idle or run animation
							if ( velX == 0 ) playerSprite.playOnce( (facing > 0)?"sr":"sl" );
							else playerSprite.playOnce( (facing > 0)?"rr":"rl" );

							break;
						}

						case 1: // jump
							if ( GameScreen.isKeyHeld( 16 ) )
							{
								applyFriction = false;
								facing = 1;

								velX += 58982;
								if ( velX > maxVelX ) velX = maxVelX;
							}
							else if ( GameScreen.isKeyHeld( 8 ) )
							{ 
								applyFriction = false;
								facing = -1;

								velX -= 58982;
								if ( velX < -maxVelX ) velX = -maxVelX;
							}

							if ( isOnGround )
							{
								playerSprite.playOnce( (facing > 0)?"sr":"sl" );
								actionState = 0;
								break;
							}

							if ( canJump && GameScreen.isKeyPressed( 2 ) )
							{
								canJump = false;
								velY = jumpSpeed;

								playerSprite.setAnimation( (facing > 0)?"jr":"jl" );
								break;
							}

							if ( !GameScreen.isKeyPressed( 2 ) && !GameScreen.isKeyPressed( 4 ) )
								break;

							// flying kick
							velY = (byte)Math.min( -6, velY );
							velX = facing * runSpeed;
							actionState = 3;
							airTicks = 0;
							playerSprite.setAnimation( (facing > 0)?"lkr":"lkl" );
							break;

						case 2: // punch
							if ( facing == 1 && jumpCount < 3 && (GameScreen.isKeyPressed( 16 ) || GameScreen.isKeyPressed( 1 )) )
							{
								jumpBuffer = 1; // queue the next punch
							}

							if ( facing == -1 && jumpCount < 3 && (GameScreen.isKeyPressed( 8 ) || GameScreen.isKeyPressed( 1 )) )
							{
								jumpBuffer = 1; // queue the next punch
							}

							if ( playerSprite.isFinished() )
							{
								// The combo count resets only when no further punch is queued.
								if ( jumpBuffer <= 0 )
									jumpCount = 0;

								actionCooldown = 0;
								playerSprite.playOnce( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velX = 0;
							}
							break;

						case 3: // flying kick
							airTicks++;
							crouching = true;
							triggerDamage( facing, -10, 10 );

							if ( canJump )
							{
								if ( GameScreen.isKeyHeld( 4 ) )
								{
									actionState = 4;
									playerSprite.setAnimation( (facing > 0)?"lkr":"lkl" );
									break;
								}

								playerSprite.playOnce( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velX = 0;
								actionCooldown = 2;
								break;
							}

							// After 40 frames a held jump key can still turn the flying kick into
							// a jump.
							if ( airTicks > 40 && GameScreen.isKeyHeld( 2 ) )
							{
								canJump = false;
								velY = jumpSpeed;
								actionState = 1;
								playerSprite.setAnimation( (facing > 0)?"jr":"jl" );
							}

							velX = facing * runSpeed;
							break;

						case 4: // ground kick
							crouching = true;

							// Damage only while the speed is at least 4 px/frame (1<<18).
							if ( Math.abs( velX )>>18 != 0 )
								triggerDamage( facing, -10, 10 );

							// dust
							if ( (GameScreen.lastTimeStamp & 3L) == 0L && isOnGround && velX != 0 )
							{
								if ( facing > 0 )
									spawnEffect( playerX - 5, playerY - 4, 6, 0, 0 );
								else
									spawnEffect( playerX + 5, playerY - 4, 6, 0, 0 );
							}

							if ( playerSprite.isFinished() )
							{
								if ( !GameScreen.isKeyHeld( 4 ) )
								{
									if ( isFreeOfTerrain() )
									{
										playerSprite.playOnce( (facing > 0)?"sr":"sl" );
										actionState = 0;
										velX = 0;
										actionCooldown = 2;
										break;
									}

									actionState = 5;
								}
								break;
							}

							velX = facing * runSpeed;
							break;

						case 5: // slide
							crouching = true;

							if ( isFreeOfTerrain() )
							{
								playerSprite.playOnce( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velX = 0;
								actionCooldown = 2;
								break;
							}

							playerSprite.setAnimation( (facing > 0)?"lkr":"lkl" );
							if ( GameScreen.isKeyHeld( 16 ) ) facing = 1;
							if ( GameScreen.isKeyHeld( 8 ) ) facing = -1;
							velX = facing * runSpeed;

							break;

						case 6: // throw the hook
						{
							ropeVisible = true;
							ropeAttached = false;

							launchProgress += 10;
							int ropeSX = playerX + 24 * facing;
							int ropeSY = playerY - 40;
							// The tip moves 1.5 px out and 1 px up per unit of launchProgress. At
							// 40 it is 60 px out and 40 px up.
							int ropeEX = ropeSX + (launchProgress + (launchProgress>>1)) * facing;
							int ropeEY = ropeSY - launchProgress;
							initRope( ropeSegments, ropeSX, ropeSY, ropeEX, ropeEY );
							hookX = (short)ropeEX;
							hookY = (short)ropeEY;

							int[] ropeData = ropeSegments;
							// ropeData[1] is the point count, [2] the segment length and, from
							// index 3, four ints per point in 16.16. The tip is at 3 + (count - 1)
							// * 4, so with 8 points it is at offset 31.
							int numRopeSegs = ropeData[1] - 1;
							int segOffset = 3 + (numRopeSegs << 2);
							int segX = ropeData[segOffset] >> 16;
							int segY = ropeData[segOffset+1] >> 16;
							int tileX = segX / 16;
							int tileY = segY / 16;
							int checkY = -1;
							int tileId = 0;

							// look for a hook tile at the tip
							while ( checkY <= 1 )
							{
								if ( (tileId = tileCodeAt( tileX, tileY + checkY )) == 112 )
									break;
								checkY++;
							}

							boolean hookHit = (tileId == 112);
							if ( hookHit ) 
							{
								// Snaps the tip to the hook tile's centre, then to 16.16: tile 5
								// gives 88 px, or 88<<16.
								ropeEX = (tileX << 4) + 8;
								ropeEX <<= 16;
								ropeEY = ((tileY + checkY) << 4) + 8;
								ropeEY <<= 16;
								int distX = ropeData[3] - ropeEX;
								int distY = ropeData[4] - ropeEY;
								// The step from anchor to first point is split over count - 1
								// segments, so the rope needs at least two points.
								distX /= (ropeData[1] - 1);
								distY /= (ropeData[1] - 1);

								// lay the rope straight from the anchor
								int dataOffset = 3;
								for ( int ri = 0; ri < ropeData[1]; ri++ )
								{
									// Each point's pairs at offsets 0/2 and 1/3 are set equal.
									// Only the tip gets velX added to offset 0, so it alone starts
									// with a difference between them.
									ropeData[ dataOffset+2 ] = ropeData[ dataOffset ] = ropeEX + ri * distX;
									int pointY = ropeEY + ri * distY;
									ropeData[ dataOffset+1 ] = pointY;
									ropeData[ dataOffset+3 ] = pointY;

									if ( ri == numRopeSegs )
										ropeData[ dataOffset ] += velX;

									dataOffset += 4;
								}

								// Squared segment length in 16.16, never below minRopeLen.
								int ropeLen = GameScreen.fixedMultiply( distX, distX ) + GameScreen.fixedMultiply( distY, distY );
								ropeSegments[2] = Math.max( ropeLen, minRopeLen );
								hookX = (short)(ropeEX>>16);
								hookY = (short)(ropeEY>>16);
								// (tip index - 1) in 16.16, which points at the point just before
								// the tip.
								segmentOffset = 65536 * (numRopeSegs - 1);
							}

							if ( hookHit ) // start swinging
							{
								ropeVisible = true;
								ropeAttached = true;
								actionState = 8;
								break;
							}

							// launchProgress starts at 0 and grows by 10, so it hits exactly 100
							// on the tenth frame; any other step could miss this test.
							if ( launchProgress == 100 )
							{
								ropeVisible = false;
								ropeAttached = false;
								actionState = 0;
							}
							break;
						}

						case 8: // swing
						{
							int shift = 0;
							int softScale = 98304;

							if ( GameScreen.isKeyHeld( 8 ) ) { shift = 19660; facing = -1; }
							else if ( GameScreen.isKeyHeld( 16 ) ) { shift = 19660; facing = 1; }

							int[] ptres = {0,0,0,0};
							ropePointAt( ropeSegments, segmentOffset, ptres );
							if ( ptres[0] < ptres[2] ) shift = -shift;

							shiftRope( ropeSegments, shift, softScale, segmentOffset );
							stepRope( ropeSegments, 10, true );
							swinging = true;

							// hang the player on the rope
							ropePointAt( ropeSegments, segmentOffset, ptres );
							playerX = (short)ptres[0];
							// Hangs the feet 48 px below the rope point.
							playerY = (short)(ptres[1] + 48);
							playerXFixed = playerX<<16;
							velX = 0;
							applyFriction = false;
							moveEnabled = false;

							// release the hook
							if ( GameScreen.isKeyPressed( 1 ) )
							{
								actionState = 1;
								canJump = false;

								// ropeSegments[3] is the anchor's x, since the first point was
								// laid there. The 8 px/frame boost (524288) is only given when
								// releasing on the side the player faces.
								int ptres2dir = (playerXFixed > ropeSegments[3]) ? 1 : -1;
								if ( ptres2dir == facing )
									velX = 524288 * facing;

								velY = jumpSpeed;

								playerSprite.setAnimation( (facing > 0)?"jr":"jl" );
								ropeVisible = false;
								swinging = false;
								moveEnabled = true;
							}
							break;
						}

						case 9:
							if ( GameScreen.isKeyHeld( 16 ) )
							{
								velX += 58982;
								if ( velX > maxVelX ) velX = maxVelX;
							}
							else if ( GameScreen.isKeyHeld( 8 ) )
							{ 
								velX -= 58982;
								if ( velX < -maxVelX ) velX = -maxVelX;
							}

							ropeVisible = false;

							if ( playerSprite.isFinished() )
							{
								playerSprite.playOnce( (facing > 0)?"sr":"sl" );
								actionState = 1;
								canJump = true;

								playerSprite.setAnimation( (facing > 0)?"jr":"jl" );
							}
							break;

						case 10: // death burst
						{
							ropeVisible = false;
							physicsEnabled = false;

							int dx = velX > 0 ? 1 : -1;
							short shrnk = bodyHeight;
							for ( int pi = 0; pi < 4; pi++ )
								spawnEffect( playerX + GameScreen.randomInt( halfWidth ) - (halfWidth>>1), playerY - GameScreen.randomInt( shrnk ) - 5, 13, dx * 196608, 131072 );

							spawnEffect( playerX, playerY - shrnk, 27, dx * 196608, 131072 );
							stateTimer = 40;
							actionState = 11;
							break;
						}

						case 11: // wait, then lose a life
							if ( --stateTimer <= 0 )
							{
								redrawFlags |= 0x2;
								// Lives are counted down first; the game ends when the count goes
								// below zero.
								if ( --livesLeft < 0 ) // no more lives, game over
								{
									gameState = 3;
									respawnCounter = 0;
									break;
								}

								gameState = 4;
							}
							break;

						case 12:
							applyFriction = false;
							moveEnabled = false;
							physicsEnabled = false;
							ropeVisible = false;
							break;

						// Falls into case 14 in the same frame, so the first tick already lowers
						// pauseTimer to 99.
						case 13:
							actionState = 14;
							pauseTimer = 100;
							shakeTimer = 0;
							// falls through

						case 14:
							if ( --pauseTimer <= 0 )
							{
								shakeX = 0;
								shakeY = 0;
								hurtPlayer( 393216 * facing, (byte)-8 );
							}
							else
							{
								applyFriction = false;
								moveEnabled = true;
								physicsEnabled = true;
								ropeVisible = false;
								playerSprite.playOnce( "f" );

								if ( pauseTimer < 20 )
									shakeTimer = 10;

								// key presses shorten the pause
								if ( GameScreen.isKeyPressed( 1 ) || GameScreen.isKeyPressed( 8 ) || GameScreen.isKeyPressed( 16 ) || GameScreen.isKeyPressed( 2 ) || GameScreen.isKeyPressed( 4 ) )
								{
									// Each press takes 6 frames off the pause: this 5 and the
									// usual 1.
									pauseTimer -= 5;
									shakeTimer = 10;
								}

								if ( shakeTimer > 0 )
								{
									shakeTimer--;

									// Random offset from -2 to 2.
									shakeX = (byte)(GameScreen.randomInt( 5 ) - 2);
									shakeY = (byte)(GameScreen.randomInt( 5 ) - 2);
								}
								else
								{
									shakeX = 0;
									shakeY = 0;
								}
							}
							break;

						case 15: // shooting
							if ( playerSprite.isFinished() )
								actionState = 0;
							break;

						case 16:
							playerSprite.setAnimation( (facing > 0)?"cr":"cl" );
							if ( !GameScreen.isKeyHeld( 1152 ) ) actionState = 0;
							break;

						default:
							break;
					}

					// swinging animation from the offset to the rope anchor
					if ( swinging )
					{
						int moveFrame;
						if ( actionState == 8 )
							moveFrame = playerXFixed - ropeSegments[3];
						else
							moveFrame = playerXFixed - ((int[]) null)[3];
						moveFrame >>= 16;

						if ( facing > 0 )
						{
							if ( moveFrame > -20 && moveFrame < 20 ) playerSprite.playOnce( "sr3" );
							else if ( moveFrame > -40 && moveFrame < 0 ) playerSprite.playOnce( "sr2" );
							else if ( moveFrame < -40 ) playerSprite.playOnce( "sr1" );
							else if ( moveFrame > 0 && moveFrame < 40 ) playerSprite.playOnce( "sr4" );
						}
						else
						{
							if ( moveFrame > -20 && moveFrame < 20 ) playerSprite.playOnce( "sl3" );
							else if ( moveFrame > 40 ) playerSprite.playOnce( "sl1" );
							else if ( moveFrame > -40 && moveFrame < 0 ) playerSprite.playOnce( "sl4" );
							else if ( moveFrame > 0 && moveFrame < 40 ) playerSprite.playOnce( "sl2" );
						}
					}

					// friction
					if ( applyFriction )
					{
						if ( velX < 0 )
						{
							// About 0.4 px/frame less speed per frame, clamped so it never changes
							// sign.
							velX += 26214;
							if ( velX > 0 ) velX = 0;
						}
						else if ( velX > 0 )
						{
							velX -= 26214;
							if ( velX < 0 ) velX = 0;
						}
					}

					if ( moveEnabled )
					{
						playerXFixed += velX;
						playerX = (short)(playerXFixed>>16);
						clampToLevelX();

						if ( physicsEnabled )
							resolveTerrainCollision();

						// gravity
						if ( velY < maxFallSpeed ) velY++;
						playerY += velY;

						// fell out of the map
						if ( playerY - bodyHeight > (mapHeightTiles<<4) )
						{
							actionState = 11;
							playerSprite.playOnce( (facing > 0)?"dr":"dl" );
						}

						if ( physicsEnabled )
						{
							short bmY = crouching ? crouchHeight : bodyHeight;
							int leftCol = (playerX - halfWidth)>>4;
							int rightCol = (playerX + halfWidth)>>4;
							int feetRow = playerY>>4;
							int headRow = (playerY - bmY)>>4;

							// Rows are clamped to the map; columns are not.
							if ( feetRow < 0 ) feetRow = 0;
							if ( headRow < 0 ) headRow = 0;
							if ( feetRow >= mapHeightTiles ) feetRow = mapHeightTiles - 1;
							if ( headRow >= mapHeightTiles ) headRow = mapHeightTiles - 1;

							// tile codes at the four corners
							byte feetLeft = tileMap[1][ feetRow ][ leftCol ];
							byte feetRight = tileMap[1][ feetRow ][ rightCol ];
							byte headLeft = tileMap[1][ headRow ][ leftCol ];
							byte headRight = tileMap[1][ headRow ][ rightCol ];

							if ( velY > 0 )
								stepCount++;

							// solid tiles
							if ( (headLeft >= 2 && headLeft <= 27) || (headRight >= 2 && headRight <= 27) )
							{
								playerY = (short)((headRow<<4) + 16 + bmY);
								velY = 0;
							}
							else if ( (feetLeft >= 2 && feetLeft <= 27) || (feetRight >= 2 && feetRight <= 27) )
							{
								playerY = (short)((feetRow<<4) - 1);
								velY = 0;
							}
							// platforms only stop a fall from above
							else if ( ((feetLeft > 2 && feetLeft <= 33) || (feetRight > 2 && feetRight <= 33))
									&& velY > 0 && ((playerY & 0xF) - velY) < 0 )
							{
								playerY = (short)((feetRow<<4) - 1);
								velY = 0;
							}

							// harmful tiles
							if ( (headLeft >= 108 && headLeft <= 111) || (headRight >= 108 && headRight <= 111) )
							{
								playerY = (short)((headRow<<4) + 16 + bmY);
								velY = 0;

								if ( hurtPlayer( -facing * 524288, (byte)0 ) )
									spawnEffect( playerX, playerY - bodyHeight, 7, 0, 0 );
							}
							else if ( (feetLeft >= 108 && feetLeft <= 111) || (feetRight >= 108 && feetRight <= 111) )
							{
								playerY = (short)((feetRow<<4) - 1);
								velY = 0;

								if ( hurtPlayer( -facing * 524288, (byte)-12 ) )
									spawnEffect( playerX, playerY - bodyHeight, 7, 0, 0 );
							}

							// Cleared every frame; set again only when landing on a carrying
							// sprite.
							standingSprite = null;

							// land on sprites that carry the player
							if ( velY > 0 )
							{
								for ( int si = 0; si < sprites.length; si++ )
								{
									short[] sprite = sprites[si];
									if ( (sprite[6] & 0x20) == 0 ) continue;

									int left = sprite[2] - sprite[4];
									int width = sprite[4] << 1;
									// The sprite's top is sprite[3] - sprite[5], and sprite[3] is
									// its bottom.
									if ( playerX >= left && playerX < left + width && playerY > sprite[3] - sprite[5] && playerY <= sprite[3] )
									{
										velY = 0;
										playerY = (short)(sprite[3] - 1);
										standingSprite = sprite;
										break;
									}
								}
							}
						}
					}

					if ( physicsEnabled )
					{
						// push against solid sprites
						for ( int si = 0; si < sprites.length; si++ )
						{
							short[] sprite = sprites[si];
							if ( (sprite[6] & 2) == 0 ) continue;

							int limitSurface = halfWidth + sprite[4];
							int ppx = sprite[2] - playerX;
							int ypix = sprite[3] - playerY;
							if ( ypix >= sprite[5] || ypix <= -(crouching ? crouchHeight : bodyHeight) ) continue;

							int overlap;
							// The overlap has the sign of the push: with limit 20 and ppx 12,
							// overlap is 8, the player moves 4 left and the sprite 4 right. An odd
							// overlap of 7 gives the player 3 and the sprite 4.
							if ( ppx >= 0 && ppx < limitSurface )
								overlap = limitSurface - ppx;
							else if ( ppx < 0 && ppx > -limitSurface )
								overlap = -limitSurface - ppx;
							else
								continue;

							// share the displacement between the player and the sprite
							int mpx = overlap >> 1;
							playerXFixed -= mpx << 16;
							playerX = (short)(playerXFixed>>16);

							sprite[2] += overlap - mpx;
							sprite[6] |= 0x100;

							if ( (sprite[6] & 0x80) != 0 )
								hurtPlayer( sprite[2] > playerX ? -393216 : 393216, (byte)-8 );

							// A sprite with flag 8 never keeps its share, so the player takes the
							// whole push. Other sprites take theirs back only when it would put
							// them into terrain.
							if ( (sprite[6] & 8) == 0 )
							{
								// undo the sprite's share if it ran into the terrain
								if ( collidesWithTerrain( sprite, false ) )
								{
									sprite[2] -= overlap - mpx;
									playerXFixed -= (overlap - mpx) << 16;
									playerX = (short)(playerXFixed>>16);
								}
							}
							else
							{
								sprite[2] -= overlap - mpx;
								playerXFixed -= (overlap - mpx) << 16;
								playerX = (short)(playerXFixed>>16);
							}

							// left border check
							if ( playerX - halfWidth < 0 )
							{
								playerX = halfWidth;
								playerXFixed = playerX<<16;
							}

							// right border check
							if ( playerX + halfWidth >= (mapWidthTiles<<4) )
							{
								playerX = (short)((mapWidthTiles<<4) - (halfWidth + 1));
								playerXFixed = playerX<<16;
							}

							clampToLevelX();
							resolveTerrainCollision();
						}

						// tile triggers
						int trgSX = playerX>>4;
						int trgSY = playerY>>4;
						int collCode = lookupTile( (byte)3, trgSX, trgSY );

						switch ( collCode )
						{
							case 124: // respawn point, remember its lowest tile
								// Walks down a column of 124 tiles so the respawn lands on the
								// lowest one.
								while ( trgSY < mapHeightTiles - 1 && lookupTile( (byte)3, trgSX, trgSY + 1 ) == 124 )
									trgSY++;

								stoodTileX = (short)trgSX;
								stoodTileY = (short)trgSY;
								break;

							case 126:
								gameState = 6;
								break;

							default:
								break;
						}
					}

					// flying hook or attached rope
					if ( ropeVisible )
					{
						hookSprite.update();

						if ( !ropeAttached )
						{
							// hook tip against enemies
							boolean hitEnemies = false;
							for ( int ei = 0; ei < sprites.length; ei++ )
							{
								short[] sprite = sprites[ei];
								// Because 2 is ORed in, this is true exactly when flag 0x10 is
								// set, whatever bit 2 holds.
								if ( ((sprite[6] & 0x10) | 2) == 18 )
								{
									short w = sprite[4];
									short ht = sprite[5];
									if ( hookX >= sprite[2] - w && hookX < sprite[2] + w && 
										hookY < sprite[3] && hookY >= sprite[3] - ht )
									{
										damageSprite( ei, 1 );
										hitEnemies = true;
										break;
									}
								}
							}
							if ( hitEnemies )
							{
								actionState = 0;
								ropeVisible = false;
							}
						}
						else
							stepRope( ropeSegments, 10, true );
					}
				}

				// vertical camera scroll
				if ( playerY - scrollY > viewHeight - viewMarginY )
				{
					// First the camera follows the player's own move, then one more pixel each
					// frame until the margin is kept.
					if ( playerY > prevY )
						scrollVertical( playerY - prevY );

					if ( playerY - scrollY > viewHeight - viewMarginY )
						scrollVertical( 1 );
				}
				else if ( playerY - scrollY - bodyHeight < viewMarginY )
				{
					if ( playerY < prevY )
						scrollVertical( playerY - prevY );

					if ( playerY - scrollY - bodyHeight < viewMarginY )
						scrollVertical( -1 );
				}

				// horizontal camera scroll
				if ( playerX < prevX )
				{
					if ( playerX - scrollX - halfWidth < viewMarginX )
						scrollHorizontal( playerX - prevX );

					if ( playerX - scrollX - halfWidth < viewMarginX )
						scrollHorizontal( -2 );
				}
				else if ( playerXFixed > prevFixedX )
				{
					if ( playerX - scrollX + halfWidth > viewWidth - viewMarginX )
						scrollHorizontal( playerX - prevX );

					if ( playerX - scrollX + halfWidth > viewWidth - viewMarginX )
						scrollHorizontal( 2 );
				}

				if ( gameState == 1 ) 
				{
					if ( blinking )
					{
						blinkTimer--;
						if ( blinkTimer <= 0 )
						{
							if ( canContinue )
							{
								typeTicks = 0;
								gameState = 2;
								typeIndex = -100;
								// The title starts just above the screen and slides 4 px per frame
								// until titleBaseY + 8.
								if ( titleImage != null )
									titleY = (short)-titleImage.getHeight();
							}
							else
								gameState = 6;
						}
					}
					else if ( actionPressed && pauseCooldown <= 0 )
					{
						blinking = true;
						blinkTimer = 100;
					}
				}

				if ( gameState == 2 )
				{
					// slide the title picture in
					if ( titleY < titleBaseY + 8 )
					{
						redrawFlags = 0x1;
						titleY += 4;
					}

					// type writer effect
					if ( typeIndex < statusText.length() )
						typeIndex++;
					else
						typeTicks++;

					if ( typeTicks >= 150 && typeIndex >= statusText.length() )
					{
						gameState = 6;
					}

					// burst of effects every 16 frames
					if ( (frameCounter & 0xF) == 0 )
					{
						int epx = scrollX + GameScreen.randomInt( 240 );
						int epy = scrollY + GameScreen.randomInt( jitterRange );
						for ( int epi = 0; epi < 6; epi++ )
						{
							int epvx = epi * 60;
							spawnEffect( epx, epy, 28, GameScreen.fixedMultiply( GameScreen.readFixedHigh( epvx ), 262144 ), GameScreen.fixedMultiply( GameScreen.readFixedLow( epvx ), 262144 ) );
						}
					}
				}

				if ( dropTimer > 0 )
				{
					dropTimer--;
					Game.instance.update();
				}

				frameCounter++;
				return;
			}

			case 3: // game over
			{
				updatePhysics();
				updateMovement();
				playerSprite.update();
				updateVisibility();

				if ( effectSprite != null )
					effectSprite.update();

				if ( ++respawnCounter >= 120 )
				{
					advanceLevel();
				}

				frameCounter++;
				return;
			}

			case 4: // scroll the camera to the respawn point, then respawn
			{
				// Centres the view on the respawn tile, within the scroll limits.
				int rpx = (stoodTileX<<4) - (viewWidth>>1);
				int rpy = (stoodTileY<<4) - (viewHeight>>1);

				rpx = Math.max( 0, rpx );
				rpy = Math.max( 0, rpy );
				rpx = Math.min( maxScrollX, rpx );
				rpy = Math.min( maxScrollY, rpy );
				// Each frame the camera moves a quarter of the remaining distance. The arithmetic
				// shift rounds toward minus infinity, so to the right or down it stops 3 px or
				// less short (3>>2 is 0), while to the left or up it keeps stepping by 1 until
				// exact (-3>>2 is -1).
				int rpdx = (rpx - scrollX)>>2;
				int rpdy = (rpy - scrollY)>>2;
				if ( rpdx == 0 && rpdy == 0 )
				{
					resetState();
					playerX = (short)(stoodTileX<<4);
					// The bottom pixel row of the tile.
					playerY = (short)(((stoodTileY + 1)<<4) - 1);
					playerXFixed = playerX<<16;
					gameState = 1;
					playerSprite.playOnce( (facing > 0)?"sr":"sl" );
					invulnTimer = 80;

					triggerDamage( 1, -40, 40 );
					triggerDamage( -1, -40, 40 );
					return;
				}

				scrollHorizontal( rpdx );
				scrollVertical( rpdy );
				return;
			}

			case 5:
				return;

			case 6: // level finished: store the result and load the next level
			{
				int sslot = findSlot( levelIndex );
				if ( sslot != -1 )
				{
					// Keeps the low 16 bits. slotScore goes in from bit 16 and slotStars from bit
					// 24.
					slotData[sslot] &= 0xFFFF;
					slotData[sslot] |= slotScore<<16;
					slotData[sslot] |= slotStars<<24;

					GameScreen.saveRecords();
				}

				// Past the last level, advanceLevel runs instead of loadLevel.
				if ( ++levelIndex >= levelNames.length )
				{
					advanceLevel();
					return;
				}

				loadLevel();
				return;
			}

			case 7:
				drawHud();
				break;

			default:
				break;
		}
	}
}
