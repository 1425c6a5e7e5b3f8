/*
 * Runs one play session of a side-scrolling level: loadLevel reads a map and only the sprite
 * sheets that map needs, onUpdate steps the player, camera and sprite slots each frame, and render
 * draws them. The player runs as a state machine in actionState. Each sprite slot is a short array
 * that updateVisibility hands to dispatchEvent, first as event 1 and then with the slot's own
 * state as the event. All helpers share one slot layout: type, source tile, position, half width,
 * height, flags, direction, state, packed hit points and timers. gameState selects play, message,
 * game over, respawn, loading, level change or chapter transition.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends GameEngine 
{
	/**
	 * Each entry names a spawnPoints row. loadLevel fills row n from object tile 89 + n, so the
	 * largest entry here, 4, comes from tile 93.
	 */
	private static final byte[] waypointRoute = { 4, 1, 2, 1, 0, 1, 2, 3, 2 };

	/**
	 * Picks the starting entry in levelNames for a save slot. slotIdx indexes levelStartIndex, so
	 * it must be below that array's length.
	 */
	public EnemyAi(int slotIdx) 
	{
		super();

		// start at the slot's first level, stepping back onto a preceding "bc" level
		super.levelIndex = levelStartIndex[slotIdx];
		// When the entry just before the slot's start is a chapter entry, starting there makes
		// loadLevel run that chapter transition before the first map.
		if ( (super.levelIndex > 0) && (levelNames[super.levelIndex-1].charAt(0) == 'b') && (levelNames[super.levelIndex-1].charAt(1) == 'c') )
			super.levelIndex--;

		pendingId = 0;
		started = false;
		hitStop = 0;
	}
	//////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// loads the text resources and the first level
	public final void loadAssets()
	{
		// If an exception is thrown before loadLevel changes gameState, the method ends quietly
		// with gameState left at 5, where onUpdate returns at once.
		try
		{
			GameScreen.gameStarted = false;
			GameScreen.sceneChanging = true;
			// State 5 makes onUpdate return without work and makes render draw no level, so a
			// frame that arrives during loading changes nothing.
			super.gameState = 5;

			// texts
			GameScreen.helpText = GameScreen.getText("h.cxt", 1);
			// levelTexts and pauseTexts are parts 2 and 1 of the same m.cxt resource.
			super.levelTexts = GameScreen.getTextParts("m.cxt", 2);
			super.pauseTexts = GameScreen.getTextParts("m.cxt", 1);

			// level hints
			super.levelHints = GameScreen.getTextParts("g.cxt", 1);

			GameScreen.gcAndYield();

			// loadLevel either sets up the map at levelIndex and ends in gameState 1, or, for a
			// "bc" entry, starts a chapter transition in gameState 7.
			loadLevel();
		}
		catch ( Exception e ) { }
	}
	/////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////
	// clears the level data and refreshes the status bar
	public final void releaseAssets()
	{
		// Drops every level reference held by this scene, then asks for a status bar refresh.
		clearLevelData();
		refreshHud();
	}
	//////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////
	// sets the first redraw flag
	public final void setRedrawFlag() 
	{
		// Elsewhere in this file, bit 8 goes with ammo changes, bit 2 with lives and bit 4 with
		// score. resetState writes the value 1 as a whole.
		hudDirty |= 0x1;
	}
	/////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	// main game update, based on the game state
	public final void onUpdate()
	{
		// These two GameScreen flags are rewritten on every frame, so values set elsewhere between
		// frames do not last past the next update.
		GameScreen.gameStarted = false;
		GameScreen.sceneChanging = true;

		// lastState is copied from gameState here, so the switch below dispatches on the state at
		// the top of the frame. A change made inside a case is only acted on by the next frame's
		// switch.
		if ( lastState != gameState )
		{
			lastState = gameState;
		}

		// While started is true, only the pause menu updates. No game logic, timer or camera
		// moves.
		if ( started )
		{
			updatePauseMenu();
			return;
		}

		// The key mask 4194304 calls enter before any state handling, even during loading or game
		// over.
		if ( GameScreen.isKeyPressed( 4194304 ) ) enter();

		switch ( lastState )
		{
			// States 1 and 2 share the play loop. State 2 (the level-end message) still moves
			// effects, sprites and the camera, but skips the player's input, physics and
			// collisions.
			case 1: // game active
			case 2:
			{
				// keep the previous position for the camera scroll
				prevX = playerX;
				prevY = playerY;
				// prevFixedX keeps the 16.16 position as well, so the rightward camera test can
				// react to sub-pixel motion that leaves playerX unchanged.
				prevFixedX = playerXFixed;

				// prevVelY2 and prevVelY shift by one frame each, giving the last three vertical
				// speeds that isOnGround compares.
				prevVelY2 = prevVelY;
				prevVelY = velocityY;

				// Effects and sprites update before the player, so sprite logic in this frame sees
				// the player position from the previous frame.
				updateEffects();
				updateMovement();

				if ( gameState != 2 )
					playerSprite.update();

				// updateVisibility runs every live slot's logic and clears the 0x100 pushed flag
				// afterwards. The push code below sets that flag again, so a sprite reacts to
				// being pushed one frame later.
				updateVisibility();

				if ( gameState != 2 )
				{
					// on the ground when the vertical speed stayed zero for three frames
					boolean isOnGround = (velocityY == 0 && prevVelY == 0 && prevVelY2 == 0);

					// canJump only turns on here, after three frames of zero vertical speed. Every
					// jump clears it again.
					if ( isOnGround && !canJump )
					{
						canJump = true;
					}

					// tick down invincibility
					if ( invulnerableTimer > 0 )
						invulnerableTimer--;

					// These per-frame switches start at normal ground behaviour. Individual
					// actionState cases turn them off (swing, dead, hold) before the shared
					// movement code below reads them.
					physicsEnabled = true;
					boolean applyFriction = true;
					boolean moveEnabled = true;
					boolean swinging = false;
					// crouching is recomputed each frame. The kick, slide and flying-kick cases
					// set it, which shrinks the collision height to crouchHeight.
					crouching = false;

					if ( coyoteTimer > 0 )
						coyoteTimer--;

					switch ( actionState )
					{
						case 0: // idle / running
						{
							// actionCooldown blocks attacks for a few frames after a kick, slide
							// or flying kick ends (each sets it to 2). Movement and the hook still
							// work while it counts down.
							if ( actionCooldown <= 0 )
							{
								// Key 1024 enters actionState 16, which lasts until key mask 1152
								// is no longer held. canAct refuses damage during it.
								if ( GameScreen.isKeyPressed( 1024 ) )
								{
									actionState = 16;
									break;
								}

								// Only one shot can be out at a time. playerAttack stays set until
								// the shot slot reaches its state 18, is released for leaving the
								// view, or resetState runs; each of these paths sets it back to
								// null.
								if ( playerAttack == null && GameScreen.isKeyPressed( 256 ) ) // shoot
								{
									// With no ammo the shot is type 32, which slows down and comes
									// back. With ammo it is weaponType, which the ammo pickups set
									// to 37 or 39.
									byte ammoId = (ammo > 0) ? weaponType : (byte)32;
									// The shot starts 6 px ahead of the player's centre and 26 px
									// above the feet. Its speed of 128 is in sixteenths of a
									// pixel, so it moves 8 px per frame.
									int projectileX = playerX + facing * 6;
									int projectileY = playerY - 26;
									int vx = 128 * facing;

									// A negative slot leaves playerAttack null, so a shot can be
									// tried again.
									int slot = allocSlot( 0, 0 );
									short[] shot;
									if ( slot < 0 )
										shot = null;
									else
									{
										// The shot slot gets flag 1, its speed in index 7, zero
										// vertical speed and hit points, and state 3.
										// dispatchEvent event 0 then picks its animation and box.
										shot = sprites[slot];
										shot[0] = ammoId;
										shot[6] = 1;
										shot[2] = (short)projectileX;
										shot[3] = (short)projectileY;
										shot[7] = (short)vx;
										shot[10] = 0;
										shot[9] = 0;
										shot[8] = 3;
										dispatchEvent( slot, 0 );
									}
									playerAttack = shot;

									// Ammo only counts down for weaponType shots. The fallback
									// type 32 costs nothing.
									if ( ammo > 0 )
									{
										ammo--;
										hudDirty |= 0x8;
									}

									playerSprite.play( (facing > 0)?"pr":"pl" );
									// State 15 waits for the throw animation to finish before
									// accepting input again.
									actionState = 15;
									break;
								}

								// kick
								else if ( GameScreen.isKeyPressed( 4 ) )
								{
									// The kick key on the ground starts the ground kick of state
									// 4, which keeps the player moving at runSpeed until the
									// animation ends.
									actionState = 4;
									playerSprite.play( (facing > 0)?"lkr":"lkl" );
									break;
								}

								boolean punchStarted = false;

								// A punch queued during the previous punch (state 2) chains here
								// without another key press.
								if ( punchQueued > 0 ) { punchStarted = true; } // queued punch
								else if ( GameScreen.isKeyPressed( 16 ) ) 
								{
									// punch at a solid sprite close on the right
									int collide = 0;
									for (int i = 0; i < sprites.length; i++) 
									{
										short[] sprite = sprites[i];
										// Candidates need both flag 2 and flag 0x10, and must
										// stand to the right of the player's centre.
										if ((sprite[6] & 2) == 0 || (sprite[6] & 0x10) == 0) continue;
										if (sprite[2] <= playerX) continue;

										// dx is the gap between the two boxes: the distance
										// between centres minus both half widths. Example: a
										// sprite at x 150 with half width 10 and a player at x 100
										// with half width 8 give 150 - 100 - 18 = 32, which falls
										// in the 20 to 39 band.
										int dx = sprite[2] - playerX - (playerHalfWidth + sprite[4]);
										int dy = sprite[3] - playerY;

										// The vertical spans must overlap: the sprite's bottom
										// must be below the player's head and its top above the
										// player's feet.
										if (dy >= sprite[5] || dy <= -playerHeight) continue;

										// A gap under 20 px gives a plain punch. From 20 to 39,
										// comboCount is set to 2 so the increment below makes it 3,
										// the kick.
										if (dx < 20) { collide = 1; break; }
										if (dx < 40) { collide = 2; break; }
									}
									// With nothing in range the key press starts no punch. The
									// movement code below still runs, so a held right key still
									// moves the player.
									if ( collide > 0 )
									{
										if ( collide == 2 )
											comboCount = 2;
										facing = 1;

										punchStarted = true;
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

										int dx = playerX - sprite[2] - (playerHalfWidth + sprite[4]);
										int dy = sprite[3] - playerY;

										if (dy >= sprite[5] || dy <= -playerHeight) continue;

										// The bands are the same as in the right-hand search:
										// under 20 px gives a punch, 20 to 39 px gives a kick
										// through comboCount 2.
										if (dx < 20) { collide = 1; break; }
										if (dx < 40) { collide = 2; break; }
									}
									if ( collide > 0 )
									{
										if ( collide == 2 )
											comboCount = 2;
										facing = -1;

										punchStarted = true;
									}
								}

								if ( punchStarted ) 
								{
									// comboCount counts hits in a chain. State 2 resets it to 0
									// when a punch ends with nothing queued, so the third chained
									// hit, or a first hit on a target 20 to 39 px away, becomes
									// the kick.
									comboCount++;

									actionState = 2;
									if ( comboCount == 3 ) // third hit is a kick
									{
										// The kick reaches 40 px past the player's half width. A
										// punch reaches 20 px.
										damageSpritesInFront( facing, -40, 40 );
										// punchQueued is cleared as the hit starts, so state 2 can
										// queue exactly one follow-up.
										punchQueued = 0;

										playerSprite.play( (facing > 0)?"kr":"kl" );
										// Effect 3 is used facing right and effect 4 facing left,
										// placed 26 px ahead and 26 px above the feet.
										spawnEffect( playerX + 26 * facing, playerY - 26, facing > 0 ? 3 : 4, 0, 0 );
										break;
									}

									damageSpritesInFront( facing, -40, 20 );
									punchQueued = 0;

									spawnEffect( playerX + 26 * facing, playerY - 26, facing > 0 ? 3 : 4, 0, 0 );
									playerSprite.play( (facing > 0)?"pr":"pl" );
									break;
								}
							}
							else
								actionCooldown--;

							// Movement input is ignored while a queued punch is pending.
							boolean allowMovement = (punchQueued <= 0);

							// The hook throw is checked before movement, so it starts even from a
							// run and leaves velocityX to friction.
							if ( GameScreen.isKeyPressed( 1 ) ) // throw the hook
							{
								actionState = 6;
								launchProgress = 0;
								playerSprite.playLoop( (facing > 0)?"fr":"fl" );
								hookSprite.play( (facing > 0)?"hookr":"hookl" );
								break;
							}

							if ( allowMovement )
							{
								// Keys 16 and 8 steer and set facing. velocityX is capped at
								// maxVelX in either direction.
								if ( GameScreen.isKeyHeld( 16 ) )
								{
									applyFriction = false;
									facing = 1;

									// velocityX is 16.16: 58982 is about 0.9 px per frame added on the
									// ground, 29491 about half that in the air.
									if ( velocityY == 0 )
										velocityX += 58982;
									else
										velocityX += 29491;

									if ( velocityX > maxVelX ) velocityX = maxVelX;
								}
								else if ( GameScreen.isKeyHeld( 8 ) )
								{ 
									applyFriction = false;
									facing = -1;

									if ( velocityY == 0 )
										velocityX -= 58982;
									else
										velocityX -= 29491;

									if ( velocityX < -maxVelX ) velocityX = -maxVelX;
								}

								// A jump first hits sprites within 20 px on both sides in a 30 px
								// band above the feet, and puts effects 8 and 9 at the two edges
								// of the feet.
								if ( canJump && GameScreen.isKeyPressed( 2 ) ) // jump
								{
									damageSpritesInFront( facing, -30, 20 );
									damageSpritesInFront( -facing, -30, 20 );
									spawnEffect( playerX - playerHalfWidth, playerY, 8, 0, 0 );
									spawnEffect( playerX + playerHalfWidth, playerY, 9, 0, 0 );

									canJump = false;
									// jumpSpeed is a whole-pixel speed. The gravity step below
									// adds velocityY to playerY each frame.
									velocityY = jumpSpeed;
									actionState = 1;

									playerSprite.play( (facing > 0)?"jr":"jl" );
									break;
								}
							}

							// idle or run animation
							if ( velocityX == 0 ) playerSprite.playLoop( (facing > 0)?"sr":"sl" );
							else playerSprite.playLoop( (facing > 0)?"rr":"rl" );

							break;
						}

						case 1: // jump
							// Air control in the jump always uses the full ground acceleration. In
							// state 0 the rate is halved whenever velocityY is non-zero.
							if ( GameScreen.isKeyHeld( 16 ) )
							{
								applyFriction = false;
								facing = 1;

								velocityX += 58982;
								if ( velocityX > maxVelX ) velocityX = maxVelX;
							}
							else if ( GameScreen.isKeyHeld( 8 ) )
							{ 
								applyFriction = false;
								facing = -1;

								velocityX -= 58982;
								if ( velocityX < -maxVelX ) velocityX = -maxVelX;
							}

							// isOnGround needs three frames of zero vertical speed, so landing
							// returns to state 0 a couple of frames after contact.
							if ( isOnGround )
							{
								playerSprite.playLoop( (facing > 0)?"sr":"sl" );
								actionState = 0;
								break;
							}

							// A second jump in the air is possible only if canJump was set again,
							// for example by the hurt state 9 ending.
							if ( canJump && GameScreen.isKeyPressed( 2 ) )
							{
								canJump = false;
								velocityY = jumpSpeed;

								playerSprite.play( (facing > 0)?"jr":"jl" );
								break;
							}

							// If no jump was taken, key mask 2 or 4 pressed in the air turns the
							// jump into a flying kick.
							if ( !GameScreen.isKeyPressed( 2 ) && !GameScreen.isKeyPressed( 4 ) )
								break;

							// flying kick
							velocityY = (byte)Math.min( -6, velocityY );
							// runSpeed replaces velocityX outright, so the kick moves at a fixed
							// speed in the facing direction.
							velocityX = facing * runSpeed;
							actionState = 3;
							airTicks = 0;
							playerSprite.play( (facing > 0)?"lkr":"lkl" );
							break;

						case 2: // punch
							// A follow-up is queued only before the third hit, and only by the key
							// for the way the player faces (16 right, 8 left) or by mask 1.
							if ( facing == 1 && comboCount < 3 && (GameScreen.isKeyPressed( 16 ) || GameScreen.isKeyPressed( 1 )) )
							{
								punchQueued = 1; // queue the next punch
							}

							if ( facing == -1 && comboCount < 3 && (GameScreen.isKeyPressed( 8 ) || GameScreen.isKeyPressed( 1 )) )
							{
								punchQueued = 1; // queue the next punch
							}

							// When the punch animation ends, comboCount is kept if a follow-up is
							// queued. State 0 then starts that punch at once through punchQueued.
							if ( playerSprite.isFinished() )
							{
								if ( punchQueued <= 0 )
									comboCount = 0;

								// velocityX is zeroed so a punch never ends with leftover slide
								// from the run before it.
								actionCooldown = 0;
								playerSprite.playLoop( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velocityX = 0;
							}
							break;

						case 3: // flying kick
							// While airborne, the flying kick hits sprites within 10 px ahead in a
							// 10 px band above the feet.
							airTicks++;
							crouching = true;
							damageSpritesInFront( facing, -10, 10 );

							// canJump only becomes true after three still frames, so this landing
							// branch runs a little after touchdown.
							if ( canJump )
							{
								// Holding the kick key on landing chains into the ground kick.
								if ( GameScreen.isKeyHeld( 4 ) )
								{
									actionState = 4;
									playerSprite.play( (facing > 0)?"lkr":"lkl" );
									break;
								}

								playerSprite.playLoop( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velocityX = 0;
								actionCooldown = 2;
								break;
							}

							// This branch is only reached while canJump is false. After 40 frames
							// in the air, holding mask 2 ends the flying kick in a fresh jump even
							// though the player is still airborne.
							if ( airTicks > 40 && GameScreen.isKeyHeld( 2 ) )
							{
								canJump = false;
								velocityY = jumpSpeed;
								actionState = 1;
								playerSprite.play( (facing > 0)?"jr":"jl" );
							}

							velocityX = facing * runSpeed;
							break;

						case 4: // ground kick
							crouching = true;

							// Only speeds of at least 4 px per frame hit sprites:
							// Math.abs(velocityX)>>18 is zero below 262144, which is 4.0 in 16.16.
							if ( Math.abs( velocityX )>>18 != 0 )
								damageSpritesInFront( facing, -10, 10 );

							// dust
							if ( (GameScreen.lastTimeStamp & 3L) == 0L && isOnGround && velocityX != 0 )
							{
								if ( facing > 0 )
									spawnEffect( playerX - 5, playerY - 4, 6, 0, 0 );
								else
									spawnEffect( playerX + 5, playerY - 4, 6, 0, 0 );
							}

							// When the kick animation ends with the kick key released, the player
							// stands up only if the full-height box is clear. Under a low ceiling
							// the kick turns into the slide of state 5.
							if ( playerSprite.isFinished() )
							{
								if ( !GameScreen.isKeyHeld( 4 ) )
								{
									if ( isFreeOfTerrain() )
									{
										playerSprite.playLoop( (facing > 0)?"sr":"sl" );
										actionState = 0;
										velocityX = 0;
										actionCooldown = 2;
										break;
									}

									// State 5 repeats the kick animation and keeps moving until
									// there is room to stand.
									actionState = 5;
								}
								break;
							}

							velocityX = facing * runSpeed;
							break;

						case 5: // slide
							crouching = true;

							// isFreeOfTerrain tests six points at full playerHeight. The slide
							// continues while any one of them is inside solid tiles 2 to 27.
							if ( isFreeOfTerrain() )
							{
								playerSprite.playLoop( (facing > 0)?"sr":"sl" );
								actionState = 0;
								velocityX = 0;
								actionCooldown = 2;
								break;
							}

							playerSprite.play( (facing > 0)?"lkr":"lkl" );
							// The slide can change direction with the steering keys, but it never
							// stops on its own.
							if ( GameScreen.isKeyHeld( 16 ) ) facing = 1;
							if ( GameScreen.isKeyHeld( 8 ) ) facing = -1;
							velocityX = facing * runSpeed;

							break;

						case 6: // throw the hook
						{
							// ropeVisible makes render draw the rope and makes onUpdate test the
							// hook tip against enemies. ropeAttached false keeps the rope from
							// stepping.
							ropeVisible = true;
							ropeAttached = false;

							// launchProgress grows by 10 per frame. The tip sits 1.5 times that
							// distance across and that distance up from a start point 24 px ahead
							// and 40 px above the feet. At 100 the tip is 150 px across and 100 px
							// up.
							launchProgress += 10;
							int ropeSX = playerX + 24 * facing;
							int ropeSY = playerY - 40;
							int ropeEX = ropeSX + (launchProgress + (launchProgress>>1)) * facing;
							int ropeEY = ropeSY - launchProgress;
							// initRope rebuilds the rope between the start and the tip on each
							// frame of the throw.
							initRope( ropeSegments, ropeSX, ropeSY, ropeEX, ropeEY );
							hookX = (short)ropeEX;
							hookY = (short)ropeEY;

							int[] ropeData = ropeSegments;
							// ropeData[1] is the point count, and each point takes four ints
							// starting at index 3. segOffset therefore addresses the last point,
							// the tip, whose x and y are read as 16.16 values.
							int numRopeSegs = ropeData[1] - 1;
							int segOffset = 3 + (numRopeSegs << 2);
							int segX = ropeData[segOffset] >> 16;
							int segY = ropeData[segOffset+1] >> 16;
							// The tip's tile is looked up, and the rows one above and one below it
							// are tried as well, so a hook tile within a row of the tip still
							// catches.
							int tileX = segX / 16;
							int tileY = segY / 16;
							int checkY = -1;
							int tileId = 0;

							// look for a hook tile at the tip
							while ( checkY <= 1 )
							{
								if ( (tileId = tileIdAt( tileX, tileY + checkY )) == 112 )
									break;
								checkY++;
							}

							// When no row matched, the loop leaves tileId holding the last tile it
							// read, so the hit is decided by comparing tileId again rather than by
							// checkY.
							boolean hookHit = (tileId == 112);
							if ( hookHit ) 
							{
								// The anchor moves to the centre of the hook tile, in 16.16.
								ropeEX = (tileX << 4) + 8;
								ropeEX <<= 16;
								ropeEY = ((tileY + checkY) << 4) + 8;
								ropeEY <<= 16;
								// The steps split the distance from the anchor back to the rope's
								// old first point into point count minus one equal parts. Point 0
								// therefore lands on the anchor and the last point on the old
								// start. Example: 6 points spread over 100 px across gives steps
								// of 20 px.
								int distX = ropeData[3] - ropeEX;
								int distY = ropeData[4] - ropeEY;
								distX /= (ropeData[1] - 1);
								distY /= (ropeData[1] - 1);

								// lay the rope straight from the anchor
								int dataOffset = 3;
								for ( int ri = 0; ri < ropeData[1]; ri++ )
								{
									// Each point's pairs at offsets 0/2 and 1/3 are set equal.
									// Only the tip gets velocityX added to offset 0, so it alone starts
									// with a difference between them.
									ropeData[ dataOffset+2 ] = ropeData[ dataOffset ] = ropeEX + ri * distX;
									int pointY = ropeEY + ri * distY;
									ropeData[ dataOffset+1 ] = pointY;
									ropeData[ dataOffset+3 ] = pointY;

									if ( ri == numRopeSegs )
										ropeData[ dataOffset ] += velocityX;

									dataOffset += 4;
								}

								// ropeSegments[2] receives the squared spacing, the sum of the
								// squared x and y steps in 16.16, and is raised to at least
								// minRopeLen.
								int ropeLen = GameScreen.fixedMultiply( distX, distX ) + GameScreen.fixedMultiply( distY, distY );
								ropeSegments[2] = Math.max( ropeLen, minRopeLen );
								hookX = (short)(ropeEX>>16);
								hookY = (short)(ropeEY>>16);
								// segmentOffset is a 16.16 index one point short of the last
								// point. Case 8 passes it to ropePointAt to find where the player
								// hangs. Example: 6 points give an offset of 4.0.
								segmentOffset = 65536 * (numRopeSegs - 1);
							}

							if ( hookHit ) // start swinging
							{
								ropeVisible = true;
								ropeAttached = true;
								actionState = 8;
								break;
							}

							// Ten frames without finding a hook tile end the throw. launchProgress
							// hits exactly 100 because it starts at 0 and grows by 10.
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
							// The steering keys push the rope sideways by about 0.3 px (19660 in
							// 16.16), with a softScale of 1.5 passed to shiftRope.
							int shift = 0;
							int softScale = 98304;

							if ( GameScreen.isKeyHeld( 8 ) ) { shift = 19660; facing = -1; }
							else if ( GameScreen.isKeyHeld( 16 ) ) { shift = 19660; facing = 1; }

							int[] ropePoint = {0,0,0,0};
							ropePointAt( ropeSegments, segmentOffset, ropePoint );
							// The push direction flips when the first value ropePointAt returns is
							// below the third.
							if ( ropePoint[0] < ropePoint[2] ) shift = -shift;

							// shiftRope and stepRope move the rope before the player is placed, so
							// the player follows this frame's rope, not last frame's.
							shiftRope( ropeSegments, shift, softScale, segmentOffset );
							stepRope( ropeSegments, 10, true );
							swinging = true;

							// hang the player on the rope
							ropePointAt( ropeSegments, segmentOffset, ropePoint );
							// The player hangs 48 px below the rope point. The 16.16 x is rebuilt
							// from the whole-pixel x, so any fraction is dropped.
							playerX = (short)ropePoint[0];
							playerY = (short)(ropePoint[1] + 48);
							playerXFixed = playerX<<16;
							velocityX = 0;
							applyFriction = false;
							moveEnabled = false;

							// release the hook
							if ( GameScreen.isKeyPressed( 1 ) )
							{
								actionState = 1;
								canJump = false;

								// ropeSegments[3] is the x of the first rope point, which the hook
								// layout put at the anchor. Letting go while on the anchor's far
								// side in the facing direction adds a fling of 8 px per frame
								// (524288 in 16.16). Example: anchor at x 200, player at 260
								// facing right gives anchorSide 1 and the fling.
								int anchorSide = (playerXFixed > ropeSegments[3]) ? 1 : -1;
								if ( anchorSide == facing )
									velocityX = 524288 * facing;

								velocityY = jumpSpeed;

								playerSprite.play( (facing > 0)?"jr":"jl" );
								// ropeVisible false ends both the rope drawing and the second rope
								// step further down.
								ropeVisible = false;
								swinging = false;
								moveEnabled = true;
							}
							break;
						}

						// State 9 is the hurt state that triggerDamage sets. Steering still works;
						// when the hurt animation ends the player goes airborne in state 1 with
						// canJump set. Both canAct and isInMeleeRange refuse while it lasts.
						case 9:
							if ( GameScreen.isKeyHeld( 16 ) )
							{
								velocityX += 58982;
								if ( velocityX > maxVelX ) velocityX = maxVelX;
							}
							else if ( GameScreen.isKeyHeld( 8 ) )
							{ 
								velocityX -= 58982;
								if ( velocityX < -maxVelX ) velocityX = -maxVelX;
							}

							ropeVisible = false;

							if ( playerSprite.isFinished() )
							{
								playerSprite.playLoop( (facing > 0)?"sr":"sl" );
								actionState = 1;
								canJump = true;

								playerSprite.play( (facing > 0)?"jr":"jl" );
							}
							break;

						case 10: // death burst
						{
							ropeVisible = false;
							physicsEnabled = false;

							// velocityX here is the knockback triggerDamage set, so the debris
							// flies the same way as the hit.
							int dx = velocityX > 0 ? 1 : -1;
							// Each of the four debris effects starts inside the player's box, with
							// velocities of 3.0 across (signed by the knockback) and 2.0
							// vertically, both in 16.16.
							for ( int pi = 0; pi < 4; pi++ )
								spawnEffect( playerX + GameScreen.randomInt( playerHalfWidth ) - (playerHalfWidth>>1), playerY - GameScreen.randomInt( playerHeight ) - 5, 13, dx * 196608, 131072 );

							spawnEffect( playerX, playerY - playerHeight, 27, dx * 196608, 131072 );
							// State 11 then waits 40 frames before taking a life.
							stateTimer = 40;
							actionState = 11;
							break;
						}

						case 11: // wait, then lose a life
							if ( --stateTimer <= 0 )
							{
								hudDirty |= 0x2;
								// livesLeft may reach 0 and the player still respawns; only going
								// below 0 ends the game. Example: with 1 life left, the first
								// death leaves 0 and respawns, and the next gives -1 and game
								// over.
								if ( --livesLeft < 0 ) // no more lives, game over
								{
									gameState = 3;
									respawnCounter = 0;
									break;
								}

								// State 4 scrolls the camera back to respawnTileX and respawnTileY
								// before resetState places the player.
								gameState = 4;
							}
							break;

						// State 12 freezes the player completely, and render does not draw the
						// player in it.
						case 12:
							applyFriction = false;
							moveEnabled = false;
							physicsEnabled = false;
							ropeVisible = false;
							break;

						case 13:
							// State 13 is set by a type 23 ball reaching the player. It starts a
							// 100-frame hold that ends in delayed damage.
							actionState = 14;
							pauseTimer = 100;
							shakeTimer = 0;
							// falls through

						case 14:
							// When the hold runs out, triggerDamage applies 6 px per frame of
							// knockback in the facing direction and 8 px up. canAct still allows
							// damage during the hold, so another hit can land first and end it
							// through states 9 or 10.
							if ( --pauseTimer <= 0 )
							{
								shakeX = 0;
								shakeY = 0;
								triggerDamage( 393216 * facing, (byte)-8 );
							}
							else
							{
								applyFriction = false;
								moveEnabled = true;
								physicsEnabled = true;
								ropeVisible = false;
								playerSprite.playLoop( "f" );

								// The last 20 frames shake constantly. Before that, only key
								// presses start a 10-frame shake.
								if ( pauseTimer < 20 )
									shakeTimer = 10;

								// key presses shorten the pause
								if ( GameScreen.isKeyPressed( 1 ) || GameScreen.isKeyPressed( 8 ) || GameScreen.isKeyPressed( 16 ) || GameScreen.isKeyPressed( 2 ) || GameScreen.isKeyPressed( 4 ) )
								{
									// Any pressed key cuts 5 frames, once per frame however many
									// keys are down. Example: pressing on every frame ends a
									// 100-frame hold after about 17 frames, losing 6 per frame.
									pauseTimer -= 5;
									shakeTimer = 10;
								}

								if ( shakeTimer > 0 )
								{
									shakeTimer--;

									// shakeX and shakeY offset the player's drawing in render and
									// are zeroed when the shake ends.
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
							// Set from state 0 by key 1024. onIdle also drops it back to 0 and
							// clears the key state.
							playerSprite.play( (facing > 0)?"cr":"cl" );
							if ( !GameScreen.isKeyHeld( 1152 ) ) actionState = 0;
							break;

						default:
							break;
					}

					// swinging animation from the offset to the rope anchor
					if ( swinging )
					{
						// moveFrame is the player's x minus the first rope point's x, in whole
						// pixels. It picks one of four swing frames from how far, and on which
						// side of the anchor, the player hangs.
						int moveFrame;
						if ( actionState == 8 )
							moveFrame = playerXFixed - ropeSegments[3];
						else
							moveFrame = playerXFixed - ((int[]) null)[3];
						moveFrame >>= 16;

						// Facing right: more than 40 px left of the anchor shows sr1, 21 to 39 px
						// left sr2, within 19 px sr3, 20 to 39 px right sr4. Offsets of exactly
						// -40, or 40 and beyond on the right, keep the previous animation.
						if ( facing > 0 )
						{
							if ( moveFrame > -20 && moveFrame < 20 ) playerSprite.playLoop( "sr3" );
							else if ( moveFrame > -40 && moveFrame < 0 ) playerSprite.playLoop( "sr2" );
							else if ( moveFrame < -40 ) playerSprite.playLoop( "sr1" );
							else if ( moveFrame > 0 && moveFrame < 40 ) playerSprite.playLoop( "sr4" );
						}
						else
						{
							// Facing left mirrors this: beyond 40 px right shows sl1, 20 to 39 px
							// right sl2, within 19 px sl3, 21 to 39 px left sl4.
							if ( moveFrame > -20 && moveFrame < 20 ) playerSprite.playLoop( "sl3" );
							else if ( moveFrame > 40 ) playerSprite.playLoop( "sl1" );
							else if ( moveFrame > -40 && moveFrame < 0 ) playerSprite.playLoop( "sl4" );
							else if ( moveFrame > 0 && moveFrame < 40 ) playerSprite.playLoop( "sl2" );
						}
					}

					// friction
					if ( applyFriction )
					{
						// Friction removes about 0.4 px per frame (26214 in 16.16) and stops at
						// zero instead of reversing. Example: a velocityX of 19660, about 0.3 px,
						// becomes 0 in one step.
						if ( velocityX < 0 )
						{
							velocityX += 26214;
							if ( velocityX > 0 ) velocityX = 0;
						}
						else if ( velocityX > 0 )
						{
							velocityX -= 26214;
							if ( velocityX < 0 ) velocityX = 0;
						}
					}

					if ( moveEnabled )
					{
						// Horizontal motion adds up in 16.16, and playerX is its whole-pixel part.
						// clampToLevelX must run before resolveTerrainCollision, whose tile
						// columns are not range-checked.
						playerXFixed += velocityX;
						playerX = (short)(playerXFixed>>16);
						clampToLevelX();

						if ( physicsEnabled )
							resolveTerrainCollision();

						// gravity
						if ( velocityY < maxFallSpeed ) velocityY++;
						playerY += velocityY;

						// fell out of the map
						if ( playerY - playerHeight > (mapHeight<<4) )
						{
							actionState = 11;
							playerSprite.playLoop( (facing > 0)?"dr":"dl" );
						}

						if ( physicsEnabled )
						{
							// The corner samples use the crouch height while crouching, so kicks
							// and slides fit under lower ceilings.
							short bmY = crouching ? crouchHeight : playerHeight;
							int leftCol = (playerX - playerHalfWidth)>>4;
							int rightCol = (playerX + playerHalfWidth)>>4;
							int feetRow = playerY>>4;
							int headRow = (playerY - bmY)>>4;

							// Only rows are clamped here. Columns stay in range because
							// clampToLevelX ran above.
							if ( feetRow < 0 ) feetRow = 0;
							if ( headRow < 0 ) headRow = 0;
							if ( feetRow >= mapHeight ) feetRow = mapHeight - 1;
							if ( headRow >= mapHeight ) headRow = mapHeight - 1;

							// tile codes at the four corners
							byte feetLeft = tileLayers[1][ feetRow ][ leftCol ];
							byte feetRight = tileLayers[1][ feetRow ][ rightCol ];
							byte headLeft = tileLayers[1][ headRow ][ leftCol ];
							byte headRight = tileLayers[1][ headRow ][ rightCol ];

							if ( velocityY > 0 )
								stepCount++;

							// solid tiles
							if ( (headLeft >= 2 && headLeft <= 27) || (headRight >= 2 && headRight <= 27) )
							{
								playerY = (short)((headRow<<4) + 16 + bmY);
								velocityY = 0;
							}
							else if ( (feetLeft >= 2 && feetLeft <= 27) || (feetRight >= 2 && feetRight <= 27) )
							{
								playerY = (short)((feetRow<<4) - 1);
								velocityY = 0;
							}
							// platforms only stop a fall from above
							else if ( ((feetLeft > 2 && feetLeft <= 33) || (feetRight > 2 && feetRight <= 33))
									&& velocityY > 0 && ((playerY & 0xF) - velocityY) < 0 )
							{
								playerY = (short)((feetRow<<4) - 1);
								velocityY = 0;
							}

							// harmful tiles
							if ( (headLeft >= 108 && headLeft <= 111) || (headRight >= 108 && headRight <= 111) )
							{
								playerY = (short)((headRow<<4) + 16 + bmY);
								velocityY = 0;

								if ( triggerDamage( -facing * 524288, (byte)0 ) )
									spawnEffect( playerX, playerY - playerHeight, 7, 0, 0 );
							}
							else if ( (feetLeft >= 108 && feetLeft <= 111) || (feetRight >= 108 && feetRight <= 111) )
							{
								playerY = (short)((feetRow<<4) - 1);
								velocityY = 0;

								if ( triggerDamage( -facing * 524288, (byte)-12 ) )
									spawnEffect( playerX, playerY - playerHeight, 7, 0, 0 );
							}

							// ridingPlatform is cleared each frame and set again only on landing
							// on a carrier sprite. The platform handler in dispatchEvent uses it
							// to move the player along. Gravity gives a resting player a positive
							// velocityY every frame, so this landing test keeps passing.
							ridingPlatform = null;

							// land on sprites that carry the player
							if ( velocityY > 0 )
							{
								for ( int si = 0; si < sprites.length; si++ )
								{
									short[] sprite = sprites[si];
									// Only flag 0x20 slots carry the player. addSpriteAt gives it
									// to platform types 5 to 13 through flags 97.
									if ( (sprite[6] & 0x20) == 0 ) continue;

									int left = sprite[2] - sprite[4];
									int width = sprite[4] << 1;
									// The carrier box spans the sprite's x plus or minus its half
									// width, and the sprite[5] pixels above sprite[3]. The feet
									// snap to one pixel above sprite[3].
									if ( playerX >= left && playerX < left + width && playerY > sprite[3] - sprite[5] && playerY <= sprite[3] )
									{
										velocityY = 0;
										playerY = (short)(sprite[3] - 1);
										ridingPlatform = sprite;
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
							// Only slots with flag 2 take part in pushing.
							if ( (sprite[6] & 2) == 0 ) continue;

							int limitSurface = playerHalfWidth + sprite[4];
							int ppx = sprite[2] - playerX;
							int ypix = sprite[3] - playerY;
							// The vertical spans must overlap, using the crouch height while
							// crouching.
							if ( ypix >= sprite[5] || ypix <= -(crouching ? crouchHeight : playerHeight) ) continue;

							int overlap;
							// overlap is how far the boxes interpenetrate, positive when the
							// sprite is on the right. Example: half widths 8 and 10 give
							// limitSurface 18; a sprite 15 px to the right overlaps by 3, and one
							// 15 px to the left by -3.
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
							// 0x100 marks the sprite as pushed. updateVisibility clears it on the
							// next pass, after the sprite's logic has seen it.
							sprite[6] |= 0x100;

							// Flag 0x80 makes contact harmful, knocking the player 6 px per frame
							// away from the sprite.
							if ( (sprite[6] & 0x80) != 0 )
								triggerDamage( sprite[2] > playerX ? -393216 : 393216, (byte)-8 );

							// An immovable sprite (flag 8), or one pushed into terrain, gets its
							// share back and the player takes that share too, so the player alone
							// absorbs the whole overlap.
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
							if ( playerX - playerHalfWidth < 0 )
							{
								playerX = playerHalfWidth;
								playerXFixed = playerX<<16;
							}

							// right border check
							if ( playerX + playerHalfWidth >= (mapWidth<<4) )
							{
								playerX = (short)((mapWidth<<4) - (playerHalfWidth + 1));
								playerXFixed = playerX<<16;
							}

							clampToLevelX();
							resolveTerrainCollision();
						}

						// tile triggers
						int trgSX = playerX>>4;
						int trgSY = playerY>>4;
						int collCode = getTile( (byte)3, trgSX, trgSY );

						switch ( collCode )
						{
							case 124: // respawn point, remember its lowest tile
								// For a stack of respawn tiles the lowest one is stored, so the
								// player respawns standing at the bottom of the column.
								while ( trgSY < mapHeight - 1 && getTile( (byte)3, trgSX, trgSY + 1 ) == 124 )
									trgSY++;

								respawnTileX = (short)trgSX;
								respawnTileY = (short)trgSY;
								break;

							case 126:
								// Tile 126 finishes the level at once, without the blink that
								// exitTriggered starts.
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

						// While the hook is in flight, its tip can strike one enemy, which ends
						// the throw at once.
						if ( !ropeAttached )
						{
							// hook tip against enemies
							boolean hitEnemies = false;
							for ( int ei = 0; ei < sprites.length; ei++ )
							{
								short[] sprite = sprites[ei];
								// Masking with 0x10 and forcing bit 2 makes this test true exactly
								// when flag 0x10 is set, whatever flag 2 holds.
								if ( ((sprite[6] & 0x10) | 2) == 18 )
								{
									short w = sprite[4];
									short ht = sprite[5];
									// The tip must lie inside the sprite's box: x within the half
									// width of its centre, y between its top and its bottom line.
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
				if ( playerY - cameraY > viewHeight - viewMarginY )
				{
					if ( playerY > prevY )
						scrollVertical( playerY - prevY );

					if ( playerY - cameraY > viewHeight - viewMarginY )
						scrollVertical( 1 );
				}
				else if ( playerY - cameraY - playerHeight < viewMarginY )
				{
					if ( playerY < prevY )
						scrollVertical( playerY - prevY );

					if ( playerY - cameraY - playerHeight < viewMarginY )
						scrollVertical( -1 );
				}

				// horizontal camera scroll
				if ( playerX < prevX )
				{
					if ( playerX - cameraX - playerHalfWidth < viewMarginX )
						scrollHorizontal( playerX - prevX );

					if ( playerX - cameraX - playerHalfWidth < viewMarginX )
						scrollHorizontal( -2 );
				}
				else if ( playerXFixed > prevFixedX )
				{
					if ( playerX - cameraX + playerHalfWidth > viewWidth - viewMarginX )
						scrollHorizontal( playerX - prevX );

					if ( playerX - cameraX + playerHalfWidth > viewWidth - viewMarginX )
						scrollHorizontal( 2 );
				}

				if ( gameState == 1 ) 
				{
					// blinking is set once the exit has triggered and exitDelay has run out. The
					// 100-frame blink is shown by the ring render draws.
					if ( blinking )
					{
						blinkTimer--;
						if ( blinkTimer <= 0 )
						{
							if ( isLastLevel )
							{
								typeTicks = 0;
								gameState = 2;
								// messageTimer starts at -100, so the text waits 100 frames before
								// typing begins. render only shows it once messageTimer is above
								// 0.
								messageTimer = -100;
								// The title starts just above the screen and slides 4 px per frame
								// until messageY + 8.
								if ( endImage != null )
									endImageY = (short)-endImage.getHeight();
							}
							else
								gameState = 6;
						}
					}
					else if ( exitTriggered && exitDelay <= 0 )
					{
						blinking = true;
						blinkTimer = 100;
					}
				}

				if ( gameState == 2 )
				{
					// slide the title picture in
					if ( endImageY < messageY + 8 )
					{
						hudDirty = 0x1;
						endImageY += 4;
					}

					// type writer effect
					if ( messageTimer < messageText.length() )
						messageTimer++;
					else
						typeTicks++;

					// Example: a 60-character message finishes typing 160 frames after the blink
					// ends (100 waiting plus 60 typing), and the level advances 150 frames after
					// that.
					if ( typeTicks >= 150 && messageTimer >= messageText.length() )
					{
						gameState = 6;
					}

					// burst of effects every 16 frames
					if ( (frameCounter & 0xF) == 0 )
					{
						int epx = cameraX + GameScreen.randomInt( 240 );
						int epy = cameraY + GameScreen.randomInt( viewHeight );
						for ( int epi = 0; epi < 6; epi++ )
						{
							int angle = epi * 60;
							spawnEffect( epx, epy, 28, GameScreen.fixedMultiply( GameScreen.cosFixed( angle ), 262144 ), GameScreen.fixedMultiply( GameScreen.sinFixed( angle ), 262144 ) );
						}
					}
				}

				// While dropTimer runs, update is called once more per frame.
				if ( dropTimer > 0 )
				{
					dropTimer--;
					update();
				}

				frameCounter++;
				return;
			}

			case 3: // game over
			{
				// Game over keeps effects, sprites and the player animation running for 120
				// frames, then ends the game.
				updateEffects();
				updateMovement();
				playerSprite.update();
				updateVisibility();

				if ( gameOverAnimator != null )
					gameOverAnimator.update();

				if ( ++respawnCounter >= 120 )
				{
					endGame();
				}

				frameCounter++;
				return;
			}

			case 4: // scroll the camera to the respawn point, then respawn
			{
				// The target camera position centres the respawn tile and is clamped to the
				// scrollable range.
				int rpx = (respawnTileX<<4) - (viewWidth>>1);
				int rpy = (respawnTileY<<4) - (viewHeight>>1);

				rpx = Math.max( 0, rpx );
				rpy = Math.max( 0, rpy );
				rpx = Math.min( maxScrollX, rpx );
				rpy = Math.min( maxScrollY, rpy );
				// The camera closes a quarter of the gap each frame. The shift rounds down, so a
				// gap of 1 to 3 px to the right stops the scroll, while a gap to the left keeps
				// stepping by at least 1 until it is 0. Example: a gap of 100 takes steps of 25,
				// 18, 14 and so on.
				int rpdx = (rpx - cameraX)>>2;
				int rpdy = (rpy - cameraY)>>2;
				if ( rpdx == 0 && rpdy == 0 )
				{
					// resetState sees gameState 4 here, so levelScore is kept. The feet go on the
					// bottom of the respawn tile, the player gets 80 frames of invulnerability,
					// and sprites within 40 px on both sides take a hit.
					resetState();
					playerX = (short)(respawnTileX<<4);
					playerY = (short)(((respawnTileY + 1)<<4) - 1);
					playerXFixed = playerX<<16;
					gameState = 1;
					playerSprite.playLoop( (facing > 0)?"sr":"sl" );
					invulnerableTimer = 80;

					damageSpritesInFront( 1, -40, 40 );
					damageSpritesInFront( -1, -40, 40 );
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
				// When findLevelIndex gives -1, the result is not stored.
				int levelSlot = findLevelIndex( levelIndex );
				if ( levelSlot != -1 )
				{
					// Keeps the low 16 bits. itemsCollected goes in from bit 16 and coins from bit
					// 24.
					levelRecords[levelSlot] &= 0xFFFF;
					levelRecords[levelSlot] |= itemsCollected<<16;
					levelRecords[levelSlot] |= coins<<24;

					GameScreen.saveRecords();
				}

				// Past the last level, endGame runs instead of loadLevel.
				if ( ++levelIndex >= levelNames.length )
				{
					endGame();
					return;
				}

				loadLevel();
				return;
			}

			case 7:
				// State 7 runs the chapter transition that loadLevel set up for a "bc" entry.
				updateTransition();
				break;

			default:
				break;
		}
	}


   /**
    * Draws the frame for the current gameState. States 1 to 3 draw the level, the player and the
    * overlays; state 4 draws the level without the player; state 7 draws the transition. The pause
    * overlay goes on top of any of them.
    */
   public final void render(Graphics graphics) {
      // render draws nothing at all while GameScreen.verificarChecksum0 returns true.
      if (GameScreen.verificarChecksum0()) {
         return;
      }
      switch (super.gameState) {
      case 1:
      case 2:
      case 3: {
         // The play area is clipped to clipY through clipY + clipH and offset by clipY. The raw
         // Graphics calls below add clipY themselves.
         GameScreen.setClipRect(graphics, 0, super.clipY, super.clipW, super.clipH);
         GameScreen.setOffset(0, super.clipY);
         super.drawBackground(graphics);
         super.drawLayer(graphics, 0);
         this.drawSprites(graphics);
         // The player is hidden in state 11 (dead and waiting) and in state 12.
         if (super.actionState != 12 && super.actionState != 11) {
            int drawX = super.playerX - super.cameraX + super.shakeX;
            // The extra pixel matches the +1 that drawSprites uses for animated enemies.
            int drawY = super.playerY - super.cameraY + super.shakeY + 1;
            super.playerSprite.draw(graphics, drawX, drawY);
            if (super.ropeVisible) {
               // The rope colour is set here because drawRope is given none.
               graphics.setColor(255, 80, 90);
               super.drawRope(graphics, super.ropeSegments);
               super.hookSprite.draw(graphics, super.hookX - super.cameraX, super.hookY - super.cameraY);
            }

            // blinkTimer is only above 0 during the level-exit blink.
            if (super.blinkTimer > 0) {
               // pulsing ring centred on the player
               int centerY = drawY - (super.playerHeight >> 1);
               // The ring grows from 40 to 85 px over each 16 frames. Example: blinkTimer 100
               // gives 100 & 15 = 4 and a size of (15 - 4) * 3 + 40 = 73.
               int size = (15 - (super.blinkTimer & 15)) * 3 + 40;
               int left = drawX - (size >> 1);
               int top = centerY - (size >> 1);
               // A new random colour each frame makes the ring flicker.
               graphics.setColor(GameScreen.randomInt(16777215));
               graphics.drawArc(left, top + super.clipY, size, size, 0, 360);
            }
         }

         // Layer 1 is drawn after the player and the sprites, so its tiles cover them.
         super.drawLayer(graphics, 1);
         super.drawEffects(graphics);
         // The HUD and the message overlays draw in full-screen coordinates.
         GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
         GameScreen.setOffset(0, 0);
         super.drawHud(graphics);
         if (super.gameState == 2) {
            if (super.endImage != null) {
               // The shift applies to 240 minus the width, which centres the picture on a 240 px
               // wide screen.
               graphics.drawImage(super.endImage, 240 - super.endImage.getWidth() >> 1, super.endImageY, 0);
               if (super.messageTimer > 0) {
                  // With the picture, the text starts 8 px below it; without the picture, 8 px
                  // below messageY.
                  GameScreen.fontRenderer.layoutLines(graphics, super.messageText.toString(), 0,
                        super.messageY + 8 + super.endImage.getHeight() + 8, 240, 160, 1);
               }
            } else if (super.messageTimer > 0) {
               GameScreen.fontRenderer.layoutLines(graphics, super.messageText.toString(), 0, super.messageY + 8, 240, 160, 1);
            }
         }

         if (super.gameState == 3) {
            if (super.gameOverAnimator != null) {
               short[] frame = super.gameOverSheet.getBounds(0, 0, null);
               // The shift applies to the sum, so the animation is drawn at 160 plus half the
               // frame height: 320 + h >> 1 means (320 + h) >> 1.
               super.gameOverAnimator.draw(graphics, 120, 320 + frame[3] >> 1);
            } else {
               GameScreen.fontRenderer.drawText(graphics, "Game Over", 120, 160, 3);
            }
         }

         // The item banner shows during play while levelTimer is above 0. loadLevel sets it to
         // 100, and the item pickup sets it to 100 again once it is back at 0.
         if (super.levelTimer > 0 && super.gameState == 1) {
            GameScreen.setClipRect(graphics, 0, super.clipY, super.clipW, super.clipH);
            int textY = super.clipY + GameScreen.fontRenderer.getLineHeight();
            // slide the banner in and out at the start and end of the timer
            if (super.levelTimer > 80) {
               textY -= super.levelTimer - 80;
            }

            if (super.levelTimer < 20) {
               textY -= 20 - super.levelTimer;
            }

            GameScreen.textBuilder.setLength(0);
            GameScreen.textBuilder.append((Object) MenuScreen.itemsLabel);
            GameScreen.textBuilder.append("  :  ");
            GameScreen.textBuilder.append(super.itemsCollected);
            GameScreen.textBuilder.append("/");
            GameScreen.textBuilder.append(super.totalItems);
            // halfWidth places the icon to the left of the text, which is drawn at x 122.
            int halfWidth = GameScreen.fontRenderer.measureBufferWidth(GameScreen.textBuilder) >> 1;
            GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 122, textY + GameScreen.fontRenderer.getLineHeight(), 1);
            MenuScreen.terapSprite.draw(graphics, 120 - (MenuScreen.terapLabelWidth + halfWidth), textY + GameScreen.fontRenderer.getLineHeight());
            GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
         }
         break;
      }
      case 4:
         GameScreen.setClipRect(graphics, 0, super.clipY, super.clipW, super.clipH);
         GameScreen.setOffset(0, super.clipY);
         super.drawBackground(graphics);
         super.drawLayer(graphics, 0);
         this.drawSprites(graphics);
         super.drawLayer(graphics, 1);
         super.drawEffects(graphics);
         GameScreen.setClipRect(graphics, 0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
         GameScreen.setOffset(0, 0);
         super.drawHud(graphics);
         break;
      case 7:
         super.drawTransition(graphics);
         break;
      default:
         break;
      }

      // While paused, music is stopped and the pause overlay drawn on every frame, over whatever
      // the state drew.
      if (this.started) {
         GameScreen.stopMusic();
         super.drawPause(graphics);
         GameScreen.gameStarted = false;
         GameScreen.sceneChanging = true;
      }
   }

   /**
    * Clears tick. If the player was in actionState 16, it drops back to 0 and all key state is
    * zeroed, so no key reads as held afterwards.
    */
   public final void onIdle() {
      super.tick = 0;
      if (super.actionState == 16) {
         GameScreen.gameView.lastKey = 0;
         GameScreen.gameView.keyState = 0;
         GameScreen.keysPrevious = 0;
         GameScreen.keysHeld = 0;
         super.actionState = 0;
      }
   }

   /**
    * Either starts a chapter transition for a "bc" entry, or loads the map at levelIndex, scans
    * it, loads only the sprite sheets it needs and places its enemies, ending in gameState 1. The
    * key state is polled in both cases.
    */
   private void loadLevel() {
      String levelName;
      // entries of the form "bc<digit>" switch to a chapter instead of loading a map
      if ((levelName = GameEngine.levelNames[super.levelIndex]).charAt(0) == 'b' && levelName.charAt(1) == 'c') {
         // The third character is a digit; subtracting 48 ('0') gives 0 to 9.
         int chapter = levelName.charAt(2) - 48;
         this.clearLevelData();
         super.setChapter(chapter);
         super.gameState = 7;
      } else {
         // clearAll and clearLevelData drop the previous level first, so its sheets can be
         // reclaimed during gcAndYield.
         super.clearAll();
         this.clearLevelData();
         super.levelFinished = false;
         super.isBossLevel = false;
         super.levelTimer = 100;
         super.resetCounters();
         this.resetState();

         try {
            // pushLock and popLock bracket the loading. popLock is outside the try block, so it
            // runs even when loading throws.
            GameScene.pushLock();
            GameScreen.gameStarted = false;
            GameScreen.sceneChanging = true;
            super.gameState = 5;
            // totalWork starts at 9 and gains one unit for each sprite sheet the scan finds. Each
            // conditional load below is followed by its own pushStage call.
            GameScreen.totalWork = 9;
            GameScreen.doneWork = 0;
            GameScene.pushStage();
            GameScreen.gcAndYield();
            GameScene.pushStage();
            super.loadMap(GameEngine.levelNames[super.levelIndex] + ".ctm", true);
            GameScene.pushStage();
            // These counters are rebuilt by the scan below.
            super.maxSpawnIndex = 0;
            super.bossCount = 0;
            super.levelCounter = 0;
            super.itemsCollected = 0;
            boolean hasGuards = false;
            boolean hasBane = false;
            boolean hasCroc = false;
            boolean hasFb2 = false;
            boolean hasRiddler = false;
            boolean hasFb1 = false;
            boolean hasCrocs = false;
            boolean hasJkHead = false;
            boolean hasChop = false;
            boolean hasJBomb = false;
            boolean hasJk = false;
            boolean hasPBomb = false;
            super.totalItems = 0;

            // scan the object layer to find out which sprite sets the level needs
            for (int y = 0; y < super.mapHeight; y++) {
               for (int x = 0; x < super.mapWidth; x++) {
                  int tile;
                  switch (tile = super.getTile((byte) 3, x, y)) {
                  case 1:
                  case 2:
                     hasGuards = true;
                     break;
                  case 14:
                     hasPBomb = true;
                     break;
                  case 16:
                     // Each boss tile adds to bossCount. Each boss's defeat handler decrements it,
                     // and it decides isBossLevel.
                     super.bossCount++;
                     hasBane = true;
                     break;
                  case 17:
                     super.bossCount++;
                     hasFb2 = true;
                     break;
                  case 18:
                     super.bossCount++;
                     hasRiddler = true;
                     break;
                  case 21:
                     super.bossCount++;
                     hasCroc = true;
                     break;
                  case 22:
                     super.bossCount++;
                     hasFb1 = true;
                     break;
                  case 31:
                     // Tile 31 items add up to totalItems, the denominator in the item banner.
                     super.totalItems++;
                     break;
                  case 38:
                     hasCrocs = true;
                     break;
                  case 41:
                     hasChop = true;
                     // Tile 41 counts toward bossCount only when modeFlags[1] is set. The
                     // placement pass checks the same flag, so both passes must change together.
                     if (super.modeFlags[1] != 0) {
                        super.bossCount++;
                     }
                     break;
                  case 42:
                     super.bossCount++;
                     hasJk = true;
                     break;
                  case 43:
                     hasJBomb = true;
                     break;
                  case 45:
                     super.bossCount++;
                     hasJkHead = true;
                     break;
                  // The start tile also becomes the first respawn point, and it is cleared from
                  // layer 3 after use.
                  case 125:
                     super.respawnTileX = (short) x;
                     super.respawnTileY = (short) y;
                     // x << 4 << 16 turns the tile column into pixels and then into 16.16, and the
                     // feet go on the bottom pixel of the tile row. Example: tile (3, 7) gives
                     // playerX 48 and playerY 127.
                     super.playerXFixed = x << 4 << 16;
                     super.playerX = (short) (super.playerXFixed >> 16);
                     super.playerY = (short) ((y + 1 << 4) - 1);
                     super.setTile((byte) 3, x, y, (byte) 0);
                     break;
                  default:
                     // Tiles 89 to 96 fill spawnPoints rows 0 to 7, which steerToward's route
                     // reads. maxSpawnIndex keeps the highest row seen.
                     if (tile >= 89 && tile <= 96) {
                        super.spawnPoints[tile - 89][0] = (short) x;
                        super.spawnPoints[tile - 89][1] = (short) y;
                        super.maxSpawnIndex = (short) Math.max(super.maxSpawnIndex, tile - 89);
                     }
                     break;
                  }
               }
            }

            // The low 16 bits of the level record hold totalItems with bit 0x8000 set. State 6 of
            // onUpdate later keeps those bits and stores items and coins above them.
            int levelSlot = GameEngine.findLevelIndex(super.levelIndex);
            GameEngine.levelRecords[levelSlot] &= ~0xffff;
            GameEngine.levelRecords[levelSlot] |= super.totalItems | 0x8000;
            // isLastLevel compares against levelStartIndex, so only the last record slot loads the
            // end picture and message.
            super.isLastLevel = levelSlot == GameEngine.levelStartIndex.length - 1;
            super.isBossLevel = super.bossCount > 0;
            // One extra unit of loading work for each sheet to be loaded, matching the conditional
            // loads below.
            if (hasPBomb) {
               GameScreen.totalWork++;
            }

            if (hasBane) {
               GameScreen.totalWork++;
            }

            if (hasCroc) {
               GameScreen.totalWork++;
            }

            if (hasFb2) {
               GameScreen.totalWork++;
            }

            if (hasRiddler) {
               GameScreen.totalWork++;
            }

            if (hasJk) {
               GameScreen.totalWork++;
            }

            if (hasJBomb) {
               GameScreen.totalWork++;
            }

            if (hasFb1) {
               GameScreen.totalWork++;
            }

            if (hasCrocs) {
               GameScreen.totalWork++;
            }

            if (hasJkHead) {
               GameScreen.totalWork++;
            }

            if (hasChop) {
               GameScreen.totalWork++;
            }

            if (hasGuards) {
               GameScreen.totalWork++;
            }

            GameScene.pushStage();
            if (hasPBomb) {
               super.pbombSheet = SpriteSet.load("pbomb.csa3");
               GameScene.pushStage();
            }

            if (hasBane) {
               super.baneSheet = SpriteSet.load("bane.csa3");
               GameScene.pushStage();
            }

            if (hasCroc) {
               super.crocSheet = SpriteSet.load("croc.csa3");
               GameScene.pushStage();
            }

            if (hasFb2) {
               super.fb2Sheet = SpriteSet.load("fb2.csa3");
               GameScene.pushStage();
            }

            if (hasRiddler) {
               super.riddlerSheet = SpriteSet.load("riddler.csa3");
               GameScene.pushStage();
            }

            if (hasJk) {
               super.jkSheet = SpriteSet.load("jk.csa3");
               GameScene.pushStage();
            }

            if (hasFb1) {
               super.fb1Sheet = SpriteSet.load("fb1.csa3");
               GameScene.pushStage();
            }

            if (hasGuards) {
               // modeFlags[0] picks the guard sheet. Any other value, or a load that returns null,
               // falls back to pg.csa3.
               if (super.modeFlags[0] == 0) {
                  super.pgSheet = SpriteSet.load("pg.csa3");
               } else if (super.modeFlags[0] == 1) {
                  super.pgSheet = SpriteSet.load("jg.csa3");
               } else if (super.modeFlags[0] == 2) {
                  super.pgSheet = SpriteSet.load("cg.csa3");
               }

               if (super.pgSheet == null) {
                  super.pgSheet = SpriteSet.load("pg.csa3");
               }

               GameScene.pushStage();
            }

            if (hasCrocs) {
               super.crocsSheet = SpriteSet.load("crocs.csa3");
               GameScene.pushStage();
            }

            if (hasChop) {
               super.chopSheet = SpriteSet.load("chop.csa3");
               GameScene.pushStage();
            }

            if (hasJkHead) {
               super.jkheadSheet = SpriteSet.load("jkhead.csa3");
               GameScene.pushStage();
            }

            if (hasJBomb) {
               super.jbombSheet = SpriteSet.load("jbomb.csa3");
               GameScene.pushStage();
            }

            // resourceBank and hookSprite use the shared GameScreen.resources sheet; the player
            // uses bm.csa3.
            super.resourceBank = GameScreen.resources;
            GameScene.pushStage();
            super.spriteSheet = SpriteSet.load("bm.csa3");
            GameScene.pushStage();
            super.playerSprite = new SpriteAnimator();
            super.playerSprite.setSheet(super.spriteSheet);
            super.playerSprite.playLoop("sr");
            super.hookSprite = new SpriteAnimator();
            super.hookSprite.setSheet(GameScreen.resources);
            super.hookSprite.start(0, -1, 1);
            // One animator per slot. dispatchEvent and drawSprites index spriteAnims with the same
            // slot index, so both arrays need slotCount entries.
            super.spriteAnims = new SpriteAnimator[super.slotCount];

            for (int index = 0; index < super.spriteAnims.length; index++) {
               super.spriteAnims[index] = new SpriteAnimator();
            }

            GameScene.pushStage();
            super.finishLoad();
            // Only the last slot in levelStartIndex loads the end image and message shown when state is
            // 2.
            if (super.isLastLevel) {
               super.endImage = GameScreen.loadImage("well.png");
               super.messageText = GameScreen.getText("g.cxt", 2);
               GameScreen.fontRenderer.wrapText(super.messageText);
               super.messageTimer = 0;
               super.introFlags = 0;
            }

            // The game-over animation is optional. With no sheet, render falls back to the text
            // "Game Over".
            super.gameOverSheet = SpriteSet.load("gameover.csa3");
            if (super.gameOverSheet != null) {
               super.gameOverAnimator = new SpriteAnimator(super.gameOverSheet);
               super.gameOverAnimator.start(0, -1, 1);
            }

            GameScene.pushStage();
            GameScreen.gcAndYield();
         } catch (Exception e) {
         }

         // Everything from here on runs even if loading threw, so the slot table and the placement
         // pass always exist after a map load.
         GameScene.popLock();
         // Each slot holds 14 shorts, up to index 13, which beams and their owners use for linked
         // indices and end points.
         super.sprites = new short[super.slotCount][14];
         super.activeSlots = 0;
         super.entities = new int[60][16];
         super.resetTimers();

         // second pass: place the enemies found on the object layer
         for (int y = 0; y < super.mapHeight; y++) {
            for (int x = 0; x < super.mapWidth; x++) {
               int tile;
               // Places the same boss tiles the first pass counted (16, 17, 18, 21, 22, 42, 45,
               // and 41 under the same flag), plus other enemy ids that need no count.
               switch (tile = super.getTile((byte) 3, x, y)) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 16:
               case 17:
               case 18:
               case 21:
               case 22:
               case 24:
               case 42:
               case 45:
                  this.addSpriteAt(tile, x, y);
                  break;
               case 41:
                  if (super.modeFlags[1] != 0) {
                     this.addSpriteAt(tile, x, y);
                  }
                  break;
               default:
                  break;
               }
            }
         }

         super.finishSetup();
         super.gameState = 1;
      }

      GameScreen.pollKeys();
   }

   /**
    * Nulls every level-owned reference so the memory can be reclaimed during gcAndYield. Only
    * loadLevel rebuilds sprites and spriteAnims.
    */
   private void clearLevelData() {
      super.messageText = null;
      super.endImage = null;
      super.pbombSheet = null;
      super.riddlerSheet = null;
      super.jkSheet = null;
      super.baneSheet = null;
      super.crocSheet = null;
      super.fb2Sheet = null;
      super.fb1Sheet = null;
      super.pgSheet = null;
      super.crocsSheet = null;
      super.jkheadSheet = null;
      super.chopSheet = null;
      super.jbombSheet = null;
      super.spriteAnims = null;
      super.resourceBank = null;
      super.sprites = null;
      super.entities = null;
      super.playerSprite = null;
      super.hookSprite = null;
      super.spriteSheet = null;
      super.gameOverSheet = null;
      super.gameOverAnimator = null;
      super.levelCache = null;
      super.levelTable = null;
      super.levelLayer = null;
      super.hudImage = null;
      super.levelState = null;
      super.levelData = null;
      super.levelExtras = null;
      GameScreen.gcAndYield();
   }

   /**
    * Finds the first slot whose flags are 0 and packs the source tile as x << 8 | y, which limits
    * tile coordinates to 0..255. The last slot is never handed out. The caller must set the flags
    * to non-zero, or the slot stays free for the next call. Returns -1 when no slot is free.
    */
   private int allocSlot(int tileX, int tileY) {
      for (int index = 0; index < super.sprites.length - 1; index++) {
         if (super.sprites[index][6] == 0) {
            super.activeSlots++;
            // remember the source tile so it can be restored on release
            super.sprites[index][1] = (short) (tileX << 8 | tileY);
            return index;
         }
      }

      return -1;
   }

   /**
    * Unless flag 4 is set, writes the slot's type back into layer 3 at its source tile. A source
    * of (0, 0) counts as none.
    */
   private void releaseSlot(short[] slot) {
      if ((slot[6] & 4) == 0) {
         int tileX = slot[1] >> 8 & 255;
         int tileY = slot[1] & 255;
         if (tileX != 0 || tileY != 0) {
            super.setTile((byte) 3, tileX, tileY, (byte) slot[0]);
         }
      }

      // Clearing the flags is what frees the slot for allocSlot.
      slot[6] = 0;
      super.activeSlots--;
   }

   /**
    * Creates a slot of the given type with no source tile, in state 3, and runs its event 0.
    * Returns the slot index, or -1 when none is free.
    */
   private int spawnEntity(int type) {
      int slotIndex;
      if ((slotIndex = this.allocSlot(0, 0)) < 0) {
         return -1;
      }
      short[] slot;
      (slot = super.sprites[slotIndex])[0] = (short) type;
      slot[9] = 0;
      slot[8] = 3;
      slot[6] = 1;
      slot[11] = 0;
      slot[12] = 0;
      this.dispatchEvent(slotIndex, 0);
      return slotIndex;
   }

   /**
    * Static entry point for other classes. GameScreen.currentScene must be this class, or the cast
    * throws ClassCastException.
    */
   public static int placeMapObject(int type, int tileX, int tileY) {
      return ((EnemyAi) GameScreen.currentScene).addSpriteAt(type, tileX, tileY);
   }

// ----------------------------------------------------------------
// EnemyAi
//   - Desired     : 스프라이트 슬롯의 생성, 그리기, 가시 범위 갱신 담당
//   - NOTE        :
//                   타일 - 16 개의 픽셀 사용
//
// ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // addSpriteAt
    //   - Desired     : 타일맵 좌표상에서의 위치를 이용하여 스프라이트를 추가한다.
    //   - Parameters  : type - 스프라이트 타입
    //                   tileX - 타일 x 좌표
    //                   tileY - 타일 y 좌표
    //   - Return      : 슬롯의 인덱스, 제외되는 타입이거나 빈 슬롯이 없으면 -1
    //   - NOTE        : 타입 5 ~ 13 (플랫폼) 의 경우
    //                   x 좌표를 센터로 맞추기 위해 x += TileSize / 2 보정 작업 수행
    // ----------------------------------------------------------------
    private int addSpriteAt(int type, int tileX, int tileY) {
        // 48 이상이거나 33 ~ 36 인 타입은 거른다
        if( type >= 48 || (type >= 33 && type <= 36) ) {
            return -1;
        }

        // 빈 슬롯을 찾는다.
        int slotIndex;
        // The tile coordinates go to allocSlot, which stores them so releaseSlot can restore the
        // tile.
        if( ( slotIndex = allocSlot(tileX, tileY) ) < 0 ) {
            return -1;
        }
        short[] slot = super.sprites[slotIndex];

        // 초기화 작업
        setTile((byte) 3, tileX, tileY, (byte) 0);

        if( type >= 5 && type <= 13 )
        {
            // 플랫폼: 폭과 높이 계산
            slot[0] = (short) type;
            // 97 is 0x61: flag 1 (live), 0x20 (carries the player) and 0x40 (kept while
            // off-screen).
            slot[6] = 97;

            // x is the tile's centre and y the bottom pixel of its row.
            slot[2] = (short) (tileX * 16 + 8);
            slot[3] = (short) ((tileY + 1) * 16 - 1);
            // The half width grows with the type. Type 5 covers 2 tiles (half width 16), and each
            // type above adds a tile, up to 10 tiles (half width 80) for type 13.
            slot[4] = (short) (((type - 5 + 2) << 4) >> 1);
            slot[5] = 16;

            // 주변 타일(33 ~ 36)에서 방향 값을 읽는다
            for (int i = 0; i < 4; i++) {
                // The direction comes from the first of the four NEIGHBOR_OFFSETS tiles holding a
                // marker 33 to 36, which maps to 0 to 3 for directionDeltas.
                int t = getTile((byte) 3, tileX + NEIGHBOR_OFFSETS[i][0],
                        tileY + NEIGHBOR_OFFSETS[i][1]);
                if (t >= 33 && t <= 36) {
                    slot[7] = (short)(t - 33);
                    break;
                }
            }

            slot[8] = 3;
            slot[11] = 0;
            slot[12] = 0;

            if (getTile((byte) 3, tileX + 1, tileY) == 123) {
                // 오른편 타일이 123 이면 x 좌표 조정
                slot[2] += 7;
            }
        }
        else {
            slot[0] = (short) type;         // 슬롯의 종류를 설정한다.
            slot[9] = 0;

            // Non-platform slots start at the tile's top-left corner. Most event 0 handlers then
            // add 8 and 15 (or 16) to reach the bottom centre. Example: tile (3, 4) gives (48,
            // 64), then (56, 79).
            slot[2] = (short) (tileX * 16);         // set X
            slot[3] = (short) (tileY * 16);         // set Y

            // A sprite to the right of the player faces -1; one at or left of it faces 1.
            slot[7] = (short) ((slot[2] > super.playerX) ? -1 : 1);  // set HDir

            slot[8] = 3;                   // set animation
            // Flag 1 alone; event 0 adds each type's own flags.
            slot[6] = 1;

            slot[11] = 0;
            slot[12] = 0;
        }

        // Event 0 finishes the set-up for each type: box size, hit points, sheet and animation.
        dispatchEvent(slotIndex, 0);

        return slotIndex;
    }

    // ----------------------------------------------------------------
    // spawnSpin
    //   - Desired     : spin 효과 생성
    //   - Parameters  : x, y - 위치
    //                   dir - 수평 방향 (속도에 곱해짐)
    //                   type - 슬롯 타입, 3 이면 "spin2" 애니메이션
    // ----------------------------------------------------------------
    private void spawnSpin(int x, int y, int dir, int type) {
        // Flags 5 combine live (1) with flag 4, so this spin is never written back to the map.
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.sprites[idx];
        slot[0] = (short) type;
        slot[6] = 5;
        slot[2] = (short) x;
        slot[3] = (short) y;
        // updateBouncing moves x by this speed divided by 32, shrinking the speed by 1 per frame.
        // A speed of 64, for example, starts at 2 px per frame.
        slot[7] = (short) (dir * (50 + GameScreen.randomInt(50)));
        // The negative vertical speed throws it upward. updateBouncing adds 1 each frame as
        // gravity.
        slot[10] = (short) (-(8 + GameScreen.randomInt(8)));
        // slot[12] is a lifetime. The pickup handler counts it down and releases the slot when it
        // reaches 1, and drawSprites makes it blink once it is below 100.
        slot[12] = 300;
        // State 19 makes updateBouncing move it, and the pickup handler can collect it right away.
        slot[8] = 19;

        super.spriteAnims[idx].setSheet(GameScreen.resources);
        super.spriteAnims[idx].play(type == 3 ? "spin2" : "spin1");
        dispatchEvent(idx, 0);
    }

    // ----------------------------------------------------------------
    // spawnBomb
    //   - Desired     : 폭탄 생성
    //   - Parameters  : x, y - 위치
    //                   velX, velY - 속도
    //                   reserved - 사용하지 않음
    // ----------------------------------------------------------------
    private void spawnBomb(int x, int y, int velX, int velY, int reserved) {
        // A bomb slot, type 15, in bouncing state 19. Its event 0 sets a 100-frame fuse.
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.sprites[idx];
        slot[0] = 15;
        slot[6] = 5;
        slot[2] = (short) x;
        slot[3] = (short) y;
        // velX feeds updateBouncing, which moves by velX / 32, so a throw of 80 starts at 2 px per
        // frame.
        slot[7] = (short) velX;
        slot[10] = (short) velY;
        slot[9] = 0;
        slot[8] = 19;

        super.spriteAnims[idx].setSheet(GameScreen.resources);
        super.spriteAnims[idx].play("bomb");
        dispatchEvent(idx, 0);
    }

    // ----------------------------------------------------------------
    // spawnSprite
    //   - Desired     : 새로운 스프라이트를 생성
    //   - Parameters  : type - 슬롯 타입
    //                   x, y - 위치
    //                   velX, velY - 속도
    // ----------------------------------------------------------------
    private void spawnSprite(int type, int x, int y, int velX, int velY) {
        // Spawns a projectile in state 3. For types 20 and 23, velX and velY are whole pixels per
        // frame; type 27 drops as far as it moves across.
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.sprites[idx];
        slot[0] = (short) type;
        slot[6] = 5;
        slot[2] = (short) x;
        slot[3] = (short) y;
        slot[7] = (short) velX;
        slot[10] = (short) velY;
        slot[9] = 0;
        slot[8] = 3;

        dispatchEvent(idx, 0);
    }

    // ----------------------------------------------------------------
    // spawnDebris
    //   - Desired     : 특정 방향으로 입자를 생성
    //   - Parameters  : slot - 기준 슬롯
    //                   particleType - 추가 입자 타입, 음수면 생략
    // ----------------------------------------------------------------
    private void spawnDebris(short[] slot, int particleType) {
        // Four effect-13 pieces scatter across the slot's width and up its height, flying opposite
        // to the slot's direction at 3.0 across and 2.0 vertically in 16.16. The optional extra
        // piece starts near the top.
        int size = slot[5];
        // The spread is the height less 10. Example: a 40 px tall slot gives 30.
        int spreadY = size - 10;
        for (int i = 0; i < 4; i++) {
            int px = slot[2] + GameScreen.randomInt(slot[4]) - (slot[4] >> 1);
            int py = slot[3] - GameScreen.randomInt(spreadY) - 5;
            spawnEffect(px, py, 13, slot[7] * -196608, 131072);
        }
        if (particleType >= 0) {
            spawnEffect(slot[2], slot[3] - spreadY, particleType, slot[7] * -196608, 131072);
        }
    }

    // ----------------------------------------------------------------
    // drawSprites
    //   - Desired     : 한 프레임 그리기
    //
    //   - NOTE            :
    //                   슬롯의 타입에 따라 다른 방식으로 그리도록 한다
    //
    // ----------------------------------------------------------------
    private void drawSprites(Graphics g) {
        // Slots are drawn in table order, so later slots cover earlier ones.
        for (int i = 0; i < super.sprites.length; i++) {
            short[] slot = super.sprites[i];
            if (slot[6] == 0) {
                continue;
            }

            // sprite 한 개를 스크린에 그림
            switch (slot[0]) {
                case 0:                         // 그리지 않는 타입
                case 25:
                case 46:
                    continue;

                case 1:
                case 2:
                case 14:
                    // Types 1, 2 and 14 draw one pixel lower, like the player.
                    super.spriteAnims[i].draw(g, slot[2] - super.cameraX, slot[3] - super.cameraY + 1);
                    continue;

                case 3:
                case 4:
                    // 깜빡이는 동안 짝수 프레임은 건너뜀
                    if (slot[12] > 0 && slot[12] < 100 && (slot[12] & 1) == 0) {
                        continue;
                    }
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // 플랫폼: 화면 안에 있을 때만 타일로 그림
                    if (slot[2] - slot[4] <= super.cameraX + super.viewWidth
                            && slot[2] + slot[4] >= super.cameraX
                            && slot[3] + 16 >= super.cameraY
                            && slot[3] - slot[5] <= super.cameraY + super.viewHeight) {
                        // tiles is the full width in tiles, less the two end cells. Example: type
                        // 5 (half width 16) gives 2 tiles and no middle cells; type 7 gives 4 and
                        // two middle cells.
                        int tiles = (slot[4] << 1) >> 4;
                        int sx = slot[2] - super.cameraX - slot[4];
                        int sy = slot[3] - super.cameraY;
                        tiles -= 2;

                        // draw end-left
                        drawCell(g, 15, sx, sy);
                        drawCell(g, 14, sx, sy + 16);

                        // draw main
                        sx += 16;
                        while (tiles-- > 0) {
                            drawCell(g, 16, sx, sy);
                            sx += 16;
                        }

                        // draw end-right
                        drawCell(g, 15, sx, sy);
                        drawCell(g, 14, sx, sy + 16);
                    }
                    continue;

                case 16:
                case 17:
                case 18:
                case 21:
                case 22:
                case 41:
                case 42:
                case 45:
                {
                    // 애니메이션을 사용하는 스프라이트들
                    int screenX = slot[2] - super.cameraX;
                    int screenYFrame = slot[3] - super.cameraY;
                    screenYFrame += 1;
                    super.spriteAnims[i].draw(g, screenX, screenYFrame);

                    // show hp bar
                    byte hp;
                    // The low byte of slot[9] is the current hit points and the high byte the
                    // maximum. Each point is 4 px of bar. Example: 0x0A07 draws a 40 px frame with
                    // 28 px filled.
                    if ((hp = (byte) slot[9]) > 0) {
                        int x = screenX;
                        // The bar floats 20 px above the sprite's top, shifted by clipY because it
                        // uses raw Graphics calls.
                        int y = screenYFrame + super.clipY - (slot[5] + 20);
                        int full = (slot[9] >> 8) << 2;
                        int fill = (hp) << 2;
                        x -= full >> 1;

                        g.setColor(0xffffffff);
                        g.drawRect(x - 1, y - 1, full + 1, 5);

                        // At 2 points or fewer the fill changes colour every 2 frames, at 3 every
                        // 4, at 4 every 8. Above 4 the mask is all bits, so the fill is yellow
                        // only when frameCounter is 0 and red otherwise.
                        int flash = 0xffffffff;
                        if (hp <= 2) flash = (1 << 1);
                        else if (hp <= 3) flash = (1 << 2);
                        else if (hp <= 4) flash = (1 << 3);

                        if ((super.frameCounter & flash) == 0) {
                            g.setColor(0xffff00);
                        } else {
                            g.setColor(0xff0000);
                        }
                        g.fillRect(x, y, fill, 4);
                    }
                    continue;
                }

                case 19:
                case 28:
                case 29:
                case 30:
                case 31:
                    break;

                case 24:
                {
                    // 세로로 반복되는 프레임 65 를 위에서 아래 끝까지 그림
                    int bottom = slot[3] + slot[12];
                    int segmentHeight = GameScreen.resources.getFrameHeight(65);
                    for (int y = bottom - segmentHeight; y >= slot[3]; y -= segmentHeight) {
                        GameScreen.resources.drawFrame(g, 0, 65, slot[2] - super.cameraX, y - super.cameraY);
                    }
                    int rest;
                    if ((rest = (bottom - slot[3]) % segmentHeight) > 0) {
                        int segmentWidth = GameScreen.resources.getFrameWidth(65);
                        GameScreen.resources.drawSheetPart(g, 0, slot[2] - super.cameraX, slot[3] - super.cameraY,
                                segmentHeight - rest, segmentWidth, rest);
                    }
                    continue;
                }

                case 44:
                case 47:
                    drawBeam(g, slot);
                    continue;

                default:
                    super.spriteAnims[i].draw(g, slot[2] - super.cameraX, slot[3] - super.cameraY);
                    continue;
            }

            // Pickups and coins reach this point. In state 20 their coordinates are already screen
            // positions, set when they were collected.
            int screenX = slot[2] - super.cameraX;
            int screenY = slot[3] - super.cameraY;

            // check if use direct x,y
            if (slot[8] == 20) {
                super.spriteAnims[i].draw(g, slot[2], slot[3]);
            } else {
                super.spriteAnims[i].draw(g, screenX, screenY);
            }
        }
    }

    // ----------------------------------------------------------------
    // drawBeam
    //   - Desired     : 광선 그리기 (선과 끝부분의 원)
    //   - Parameters  : g - 그리기 대상
    //                   slot - 광선 슬롯
    // ----------------------------------------------------------------
    private void drawBeam( Graphics g,short[] slot )
    {
        // A beam is drawn only while flag 0x200 is on; its owning boss switches the flag.
        if( (slot[6] & 0x200) == 0 ) {
            return;
        }

        g.setColor(0x00ff00);

        int x0 = slot[2] - super.cameraX;
        int y0 = slot[3] - super.cameraY;
        int x1 = slot[12] - super.cameraX;
        int y1 = slot[13] - super.cameraY;
        // intensity, taken from slot[9], is the grey level of the core. The beam's event 1
        // randomises it while the beam is on.
        int intensity = slot[9];
        y0 += super.clipY;
        y1 += super.clipY;

        // Three shades from the core outward: grey, then yellow and red for type 44, or cyan and
        // green otherwise.
        int[] warmColors = new int[] {
            intensity | (intensity << 8) | (intensity << 16),
            (intensity << 8) | (intensity << 16),
            intensity << 16
        };
        int[] coolColors = new int[] {
            intensity | (intensity << 8) | (intensity << 16),
            (intensity << 8) | intensity,
            intensity << 8
        };

        int[] colors = (slot[0] == 44) ? warmColors : coolColors;

        // The five lines that give the beam its thickness are spread across the axis the beam
        // covers less: sideways for steep beams, vertically for flat ones.
        if (Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            g.setColor(colors[0]);
            g.drawLine(x0, y0, x1, y1);
            g.setColor(colors[1]);
            g.drawLine(x0 + 1, y0, x1 + 1, y1);
            g.drawLine(x0 - 1, y0, x1 - 1, y1);
            g.setColor(colors[2]);
            g.drawLine(x0 + 2, y0, x1 + 2, y1);
            g.drawLine(x0 - 2, y0, x1 - 2, y1);
        } else {
            g.setColor(colors[0]);
            g.drawLine(x0, y0, x1, y1);
            g.setColor(colors[1]);
            g.drawLine(x0, y0 + 1, x1, y1 + 1);
            g.drawLine(x0, y0 - 1, x1, y1 - 1);
            g.setColor(colors[2]);
            g.drawLine(x0, y0 + 2, x1, y1 + 2);
            g.drawLine(x0, y0 - 2, x1, y1 - 2);
        }

        // The end cap is 9 px across for bright beams and 7 px otherwise, drawn as three nested
        // discs. Example: steps 7 gives discs of 7, 5 and 1 px.
        int steps = intensity > 200 ? 9 : 7;
        int endX = x1 - (steps >> 1);
        int endY = y1 - (steps >> 1);

        g.setColor(colors[2]);
        g.fillArc(endX, endY, steps, steps, 0, 360);
        g.setColor(colors[1]);
        g.fillArc(endX + 1, endY + 1, steps - 2, steps - 2, 0, 360);
        g.setColor(colors[0]);
        g.fillArc(endX + 3, endY + 3, steps - 6, steps - 6, 0, 360);
    }

    // -- Platform Rendering ---------------------------------------------------

    private void drawCell(Graphics g, int tileId, int px, int py) {
        // tileColumns[1] is the column count of the tile image, so with 8 columns tile 15 is read
        // from (112, 16).
        int ox = (tileId % super.tileColumns[1]) << 4;
        int oy = (tileId / super.tileColumns[1]) << 4;
        GameScreen.drawImageRegion(g, super.tileImages[1],
                ox, oy, 16, 16, px, py);
    }

    // ----------------------------------------------------------------
    // updateVisibility
    //   - Desired     : 화면 주변 범위(여백 6 타일)를 벗어난 스프라이트 슬롯을 해제하고,
    //                   범위 안의 슬롯에는 이벤트를 전달한다
    //
    // ----------------------------------------------------------------
    private void updateVisibility()
    {
        // A slot is kept while either its source tile or its current position lies within 6 tiles
        // of the view, with the range clamped to the map.
        int viewTileX = super.cameraX >> 4;
        int viewTileY = super.cameraY >> 4;

        // compute range
        int rangeMinX = Math.max(0, viewTileX - 5 - 1);
        int rangeMinY = Math.max(0, viewTileY - 5 - 1);
        int rangeMaxX = Math.min(super.mapWidth, viewTileX + super.viewTilesW + 5 + 1);
        int rangeMaxY = Math.min(super.mapHeight, viewTileY + super.viewTilesH + 5 + 1);

        // for each sprite
        for (int s = 0; s < super.sprites.length; s++) {
            short[] slot = super.sprites[s];
            if (slot[6] == 0) continue;

            // Flag 0x40 protects a slot from release unless it is in state 18 (defeated and
            // falling).
            if ((slot[6] & 0x40) == 0 || slot[8] == 18) {
                int px = slot[2];
                int py = slot[3];

                int tilex = (slot[1] >> 8) & 0xff;
                int tiley = slot[1] & 0xff;

                // 시작 타일과 현재 위치가 모두 범위 밖이면 해제
                if( (tilex < rangeMinX || tilex > rangeMaxX
                        || tiley < rangeMinY || tiley > rangeMaxY)
                        && (px < (rangeMinX << 4) || px > (rangeMaxX << 4)
                        || py < (rangeMinY << 4) || py > (rangeMaxY << 4)) )
                {
                    // Event 2 lets the slot react before it is freed; the player's shot uses it to
                    // clear playerAttack.
                    dispatchEvent(s, 2);

                    releaseSlot(slot);

                    continue;
                }
            }

            // Event 1 is the per-frame update (animation, fall checks). Then the slot's state
            // number is sent as the event, which runs its state logic, so a slot whose state is 0
            // runs its set-up again.
            dispatchEvent(s, 1);

            dispatchEvent(s, slot[8]);

            // The pushed flag is cleared only after the slot's logic has seen it.
            slot[6] &= ~0x100;
        }
    }



    /**
     * Runs one event for one slot, switched on type. Event 0 is set-up, 1 the per-frame update and
     * 2 the release; any other value is the state from slot[8], so a handler changes what happens
     * on later frames by writing slot[8].
     */
    private void dispatchEvent(int index, int event) {
        short[] sprite;
        switch ((sprite = this.sprites[index])[0]) {
            case 0:
                return;
            // Type 1: a walking guard from the guard sheet that punches, kicks or lunges.
            case 1:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        // 514 is 0x0202: two of two hit points.
                        sprite[9] = 514;
                        sprite[5] = 40;
                        // 0x12 adds flag 2 (solid, pushes, and can be punched) and 0x10
                        // (damageable).
                        sprite[6] |= 0x12;
                        this.spriteAnims[index].setSheet(this.pgSheet);
                        this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 2 : 3);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // A guard that still has hit points and loses its floor falls out. It
                        // stops blocking, is kept from being written back to the map, and scores
                        // 100.
                        if ((sprite[9] & 0xff) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 12 : 13);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        {
                            // A player close ahead starts the attack wind-up of 5 plus
                            // randomInt(20) frames.
                            if (isInMeleeRange(sprite, 30)) {
                                sprite[11] = (short) (5 + GameScreen.randomInt(20));
                                sprite[8] = 5;
                                this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 0 : 1);
                                return;
                            }
                            this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 2 : 3);
                            // Walks 3 px per frame. It turns back if the move hit terrain, if it
                            // was pushed (0x100), or if there is no floor under the front foot.
                            sprite[2] += sprite[7] * 3;
                            boolean blocked = isBlocked(sprite);
                            if ((sprite[6] & 0x100) != 0) {
                                blocked = true;
                            }
                            int footTiles;
                            // getFootTiles sets bit 2 for floor under the right foot and bit 1
                            // under the left. Only the foot in the walking direction matters.
                            if ((footTiles = getFootTiles(sprite)) != 3) {
                                if (sprite[7] > 0 && (footTiles & 2) == 0) {
                                    blocked = true;
                                } else if (sprite[7] < 0 && (footTiles & 1) == 0) {
                                    blocked = true;
                                }
                            }
                            if (blocked) {
                                sprite[2] -= sprite[7] * 3;
                                sprite[7] = (short) -sprite[7];
                                // Half the time, the turn is followed by a pause of 20 plus
                                // randomInt(40) frames in state 4.
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                    sprite[8] = 4;
                                    this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 0 : 1);
                                    return;
                                }
                                this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 2 : 3);
                                return;
                            }
                            break;
                        }
                    case 4:
                        if (--sprite[11] <= 0) {
                            this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 2 : 3);
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            int attack = GameScreen.randomInt(3);
                            // The strike is tested as the attack starts, before its animation
                            // plays.
                            strikePlayerAhead(sprite, 30, -20);
                            // Attack 2 is a lunge. State 9 moves 4 px per frame and then falls
                            // into state 6 to wait for the animation.
                            if (attack == 2) {
                                this.spriteAnims[index].playById(sprite[7] > 0 ? 9 : 8);
                                sprite[8] = 9;
                                return;
                            }
                            if (attack == 0) {
                                this.spriteAnims[index].playById(sprite[7] > 0 ? 4 : 5);
                            } else {
                                this.spriteAnims[index].playById(sprite[7] > 0 ? 6 : 7);
                            }
                            sprite[8] = 6;
                            return;
                        }
                        break;
                    case 9:
                        // Falls through to case 6 after moving, so the lunge ends with the
                        // animation.
                        sprite[2] += sprite[7] << 2;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] -= sprite[7] << 2;
                        }
                    case 6:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[11] = (short) (10 + GameScreen.randomInt(10));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 0 : 1);
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 15:
                        // Hit: the hit animation plays once, then case 16 pushes the guard 2 px
                        // per frame away from the player until it ends. damageSprite pointed
                        // slot[7] at the player, so subtracting moves away.
                        this.spriteAnims[index].playById(sprite[7] > 0 ? 12 : 13);
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        // Defeat: startDefeat spawns coins and sets state 18, but the slot is
                        // freed at once here, so only the coins and the debris remain.
                        startDefeat(sprite);
                        GameEngine.score += 100;
                        GameEngine.hudDirty |= 4;
                        spawnDebris(sprite, 14);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        // Falling: the vertical speed grows by 1 per frame while the body drifts 2
                        // px per frame against its facing. updateVisibility frees it once it
                        // leaves the range.
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            // Type 2: a standing guard that turns toward the player and fires type 20 rockets.
            case 2:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        // 257 is 0x0101: one hit point.
                        sprite[9] = 257;
                        sprite[11] = (short) (40 + GameScreen.randomInt(50));
                        this.spriteAnims[index].setSheet(this.pgSheet);
                        this.spriteAnims[index].playById(sprite[7] > 0 ? 11 : 10);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        if ((sprite[9] & 0xff) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 12 : 13);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        // When the idle timer ends it faces the player. Because facing was just
                        // written into slot[7], it always moves on to the 4-frame aim of state 5.
                        if (--sprite[11] <= 0) {
                            int facing = this.playerX - sprite[2] > 0 ? 1 : -1;
                            sprite[11] = (short) (40 + GameScreen.randomInt(50));
                            sprite[7] = (short) facing;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 11 : 10);
                            if (facing == sprite[7]) {
                                sprite[8] = 5;
                                sprite[11] = 4;
                            }
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            this.spriteAnims[index].playLoopById(sprite[7] > 0 ? 11 : 10);
                            sprite[8] = 6;
                            sprite[11] = 0;
                            sprite[12] = 0;
                            return;
                        }
                        break;
                    // After the aim, it fires a rocket from its front edge, 22 px above the feet,
                    // at 2 px per frame, then waits 50 plus randomInt(50) frames.
                    case 6:
                        if (--sprite[11] <= 0) {
                            short halfWidth = sprite[4];
                            spawnSprite(20, sprite[2] + halfWidth * sprite[7], sprite[3] - 22, sprite[7] << 1, 0);
                            sprite[11] = (short) (50 + GameScreen.randomInt(50));
                            sprite[8] = 7;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].playById(sprite[7] > 0 ? 12 : 13);
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playById(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        startDefeat(sprite);
                        GameEngine.score += 100;
                        GameEngine.hudDirty |= 4;
                        spawnDebris(sprite, 14);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            // Pickups: types 3 and 4 are coins worth 1 and 5, 19 a life, 28 health, 29 and 30
            // ammo, 31 a collectible item.
            case 3:
            case 4:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
                switch (event) {
                    case 0:
                        // Slots spawned in state 19 already have a position and speed. Map-placed
                        // ones move to the tile's bottom centre and stand still.
                        if (sprite[8] != 19) {
                            sprite[2] += 8;
                            sprite[3] += 15;
                            sprite[7] = 0;
                        }
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        switch (sprite[0]) {
                            case 3:
                                this.spriteAnims[index].playLoop("spin2");
                                break;
                            case 4:
                                this.spriteAnims[index].playLoop("spin1");
                                break;
                            case 19:
                                this.spriteAnims[index].playLoop("bpu2");
                                break;
                            case 28:
                                this.spriteAnims[index].playLoop("bpu4");
                                break;
                            case 29:
                                this.spriteAnims[index].playLoop("bpu1");
                                break;
                            case 30:
                                this.spriteAnims[index].playLoop("bpu3");
                                break;
                            case 31:
                                this.spriteAnims[index].playLoop("terap");
                                break;
                            default:
                                break;
                        }
                        sprite[4] = 4;
                        sprite[5] = 8;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    // States 3 and 19 behave the same: the pickup waits to be touched while
                    // updateBouncing moves it.
                    case 3:
                    case 19:
                        {
                            // A non-zero lifetime counts down; reaching 1 breaks out to
                            // releaseSlot.
                            if (sprite[12] > 1 && --sprite[12] == 1) {
                                break;
                            }
                            // Touching the player or the player's shot collects it. Otherwise it
                            // keeps bouncing.
                            if (!overlapsPlayer(sprite) && (this.playerAttack == null || !overlaps(sprite, this.playerAttack))) {
                                updateBouncing(sprite);
                                return;
                            }
                            int collected = 1;
                            switch (sprite[0]) {
                                case 3:
                                    this.coins++;
                                    this.totalCoins++;
                                    GameEngine.score++;
                                    GameEngine.hudDirty |= 0x24;
                                    break;
                                case 4:
                                    this.coins += 5;
                                    this.totalCoins += 5;
                                    GameEngine.score++;
                                    GameEngine.hudDirty |= 0x24;
                                    break;
                                case 19:
                                    // Lives are capped at 10.
                                    if (++this.livesLeft > 10) {
                                        this.livesLeft = 10;
                                    }
                                    GameEngine.hudDirty |= 2;
                                    break;
                                case 28:
                                    // Health is not collected at full health, so the pickup stays
                                    // in the level.
                                    if (this.health >= GameEngine.maxHealth) {
                                        collected = 0;
                                        break;
                                    }
                                    this.health++;
                                    this.health = (short) GameEngine.maxHealth;
                                    GameEngine.hudDirty |= 0x80;
                                    break;
                                case 29:
                                    // Ammo is capped at 9, and the pickup also switches the shot
                                    // to type 37 or 39.
                                    this.ammo += 5;
                                    if (this.ammo > 9) {
                                        this.ammo = 9;
                                    }
                                    GameEngine.hudDirty |= 8;
                                    this.weaponType = 37;
                                    break;
                                case 30:
                                    this.ammo += 5;
                                    if (this.ammo > 9) {
                                        this.ammo = 9;
                                    }
                                    GameEngine.hudDirty |= 8;
                                    this.weaponType = 39;
                                    break;
                                case 31:
                                    this.itemsCollected++;
                                    // The special timer starts at 100 only when it is 0. Extra
                                    // pickups raise itemsCollected without extending the timer.
                                    if (this.levelTimer == 0) {
                                        this.levelTimer = 100;
                                    }
                                    GameEngine.hudDirty |= 0x40;
                                    break;
                                default:
                                    break;
                            }
                            if (collected != 0) {
                                // 0x44 keeps the slot alive off-screen and stops it being written
                                // back to the map. State 20 then flies it to the HUD.
                                sprite[6] |= 0x44;
                                sprite[8] = 20;
                                sprite[12] = 0;
                                sprite[11] = 0;
                                // switch to screen coordinates and fly towards the matching HUD counter
                                sprite[2] -= this.cameraX;
                                sprite[3] -= this.cameraY;
                                short targetX = 0;
                                short targetY = 0;
                                switch (sprite[0]) {
                                    case 3:
                                    case 4:
                                        targetX = this.coinHudX;
                                        targetY = this.coinHudY;
                                        break;
                                    case 19:
                                        targetX = this.livesHudX;
                                        targetY = this.livesHudY;
                                        break;
                                    case 28:
                                        targetX = this.healthHudX;
                                        targetY = this.healthHudY;
                                        break;
                                    case 29:
                                    case 30:
                                        targetX = this.ammoHudX;
                                        targetY = this.ammoHudY;
                                        break;
                                    case 31:
                                        targetX = this.itemsHudX;
                                        targetY = this.itemsHudY;
                                        break;
                                    default:
                                        break;
                                }
                                // Each step is one sixteenth of the distance, so it reaches its
                                // HUD counter in about 16 frames, then carries on until it leaves
                                // the screen. Example: from x 40 toward 200 it moves 10 px per
                                // frame.
                                sprite[7] = (short) (targetX - sprite[2] >> 4);
                                sprite[10] = (short) (targetY - sprite[3] >> 4);
                                return;
                            }
                            return;
                        }
                    case 20:
                        sprite[2] += sprite[7];
                        sprite[3] += sprite[10];
                        // Once the sprite is outside the screen bounds, the break falls through to
                        // releaseSlot.
                        if (sprite[2] >= 0 && sprite[3] >= 0 && sprite[2] <= GameScreen.SCREEN_WIDTH && sprite[3] <= GameScreen.SCREEN_HEIGHT) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                releaseSlot(sprite);
                return;
            // Platforms only act on their state event 3. They have no set-up or per-frame
            // handling.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                switch (event) {
                    case 3:
                        {
                            // Moves 2 px per frame along directionDeltas[slot[7]], dragging a
                            // riding player by the same amount.
                            int dx = GameEngine.directionDeltas[sprite[7]][0] << 1;
                            int dy = GameEngine.directionDeltas[sprite[7]][1] << 1;
                            sprite[2] += dx;
                            sprite[3] += dy;
                            int tileX = sprite[2] >> 4;
                            int tileY = sprite[3] >> 4;
                            // carry the player along when riding this platform
                            if (this.ridingPlatform == sprite) {
                                this.playerXFixed += dx << 16;
                                this.playerX = (short) (this.playerXFixed >> 16);
                                this.playerY += dy;
                            }
                            int tile;
                            int newDirection;
                            // A direction marker (tiles 33 to 36) on layer 3 at the platform's
                            // pixel position turns it.
                            if ((tile = getTile((byte) 3, tileX, tileY)) >= 33 && tile <= 36 && (newDirection = tile - 33) != sprite[7]) {
                                sprite[7] = (short) newDirection;
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 14: a bomber that walks until the player is within 150 px, then throws bombs.
            case 14:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        this.spriteAnims[index].setSheet(this.pbombSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "pbombr" : "pbombl");
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 257;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        if ((sprite[9] & 0xff) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            // A bomber that falls off scores 400.
                            GameEngine.score += 400;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        {
                            int distanceX = sprite[2] - this.playerX;
                            if (Math.abs(distanceX) < 150) {
                                sprite[8] = 5;
                                sprite[11] = 2;
                                return;
                            }
                            // Walks 1 px per frame, since addSpriteAt gives it a slot[7] of ±1,
                            // and turns where the floor under its centre ends or terrain blocks
                            // it.
                            sprite[2] += sprite[7];
                            if (isStandingOnSolid(sprite) && !isBlocked(sprite)) {
                                break;
                            }
                            sprite[2] -= sprite[7];
                            sprite[7] = (short) -sprite[7];
                            if (GameScreen.randomInt(2) == 0) {
                                sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                sprite[8] = 4;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "pbombr" : "pbombl");
                                return;
                            }
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "pbombr" : "pbombl");
                            return;
                        }
                    case 4:
                        if (--sprite[11] <= 0) {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "pbombr" : "pbombl");
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 6;
                            sprite[11] = 0;
                            sprite[12] = 0;
                            return;
                        }
                        break;
                    case 6:
                        {
                            int distanceX;
                            int throwX;
                            // The bomb's horizontal speed is at least 80 toward the player, or the
                            // distance if that is larger. Example: a player 30 px to the left
                            // gives -80, and 120 px to the right gives 120.
                            if ((distanceX = this.playerX - sprite[2]) < 0) {
                                throwX = Math.min(distanceX, -80);
                            } else {
                                throwX = Math.max(distanceX, 80);
                            }
                            sprite[12] = 100;
                            spawnBomb(sprite[2], sprite[3] - 20, throwX, -10, 15);
                            sprite[11] = (short) (60 + GameScreen.randomInt(60));
                            sprite[8] = 7;
                            return;
                        }
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 15:
                    // Hits never stagger it. With one hit point, any hit sends it straight to
                    // state 17.
                    case 16:
                        return;
                    case 17:
                        startDefeat(sprite);
                        GameEngine.score += 400;
                        GameEngine.hudDirty |= 4;
                        spawnDebris(sprite, -1);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (event) {
                    case 0:
                        sprite[4] = 7;
                        sprite[5] = 14;
                        // slot[9] is the fuse: 100 frames, switching to the bomb2 animation at 50.
                        sprite[9] = 100;
                        return;
                    case 3:
                    case 19:
                        this.spriteAnims[index].update();
                        if (sprite[9] > 0) {
                            sprite[9]--;
                            if (sprite[9] <= 0) {
                                int halfHeight = sprite[5] >> 1;
                                // The blast hurts the player within 32 px of its centre, plus the
                                // player's own half size.
                                checkPlayerHit(sprite[2], sprite[3] - halfHeight, 32, 32);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 2, 0, 0);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 1, 0, 0);
                                releaseSlot(sprite);
                                return;
                            }
                            if (sprite[9] == 50) {
                                this.spriteAnims[index].playLoop("bomb2");
                            }
                        }
                        updateBouncing(sprite);
                        break;
                    default:
                        break;
                }
                return;
            // Type 16: a boss that punches or kicks at close range, and at 110 to 180 px either
            // shoots or charges.
            case 16:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        // 2570 is 0x0A0A: ten of ten hit points.
                        sprite[9] = 2570;
                        // 0x5a: solid (2), immovable (8), damageable (0x10) and kept while
                        // off-screen (0x40).
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setSheet(this.baneSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                        startBossFight((byte) 5);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Contact damage (0x80) is cleared every frame. State 12 sets it again
                        // while charging, so only the charge hurts on contact.
                        sprite[6] &= ~0x80;
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            if (isInMeleeRange(sprite, 30)) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                                sprite[11] = 5;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                return;
                            }
                            // isInAttackRange needs the player ahead, between 110 and 180 px away.
                            if (isInAttackRange(sprite)) {
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[8] = 8;
                                    this.spriteAnims[index].play(sprite[7] > 0 ? "drawr" : "drawl");
                                    return;
                                }
                                sprite[8] = 12;
                                sprite[11] = 0;
                                return;
                            }
                            sprite[2] += sprite[7] * 3;
                            boolean blocked = isBlocked(sprite);
                            int footTiles;
                            if ((footTiles = getFootTiles(sprite)) != 3) {
                                if (sprite[7] > 0 && (footTiles & 2) == 0) {
                                    blocked = true;
                                } else if (sprite[7] < 0 && (footTiles & 1) == 0) {
                                    blocked = true;
                                }
                            }
                            if (blocked) {
                                sprite[2] -= sprite[7] * 3;
                                sprite[7] = (short) -sprite[7];
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                    sprite[8] = 4;
                                    this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                    return;
                                }
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                                return;
                            }
                            break;
                        }
                    case 4:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            int attack = GameScreen.randomInt(2);
                            strikePlayerAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gkr" : "gkl");
                            }
                            sprite[8] = 6;
                            return;
                        }
                        break;
                    case 6:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[11] = (short) (10 + GameScreen.randomInt(10));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 8:
                        if (this.spriteAnims[index].isFinished()) {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gshootr" : "gshootl");
                            sprite[12] = 0;
                            sprite[8] = 9;
                            return;
                        }
                        break;
                    case 9:
                        // Shots go out when slot[12] is 0, 32 and 64: three rockets at 4 px per
                        // frame, after which the burst ends at 65.
                        if (sprite[12] > 64) {
                            sprite[11] = (short) (30 + GameScreen.randomInt(30));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                        } else if ((sprite[12] & 0x1f) == 0) {
                            spawnSprite(20, sprite[2], sprite[3] - 22, sprite[7] << 2, 0);
                        }
                        sprite[12]++;
                        return;
                    case 10:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    // Charge: the first 40 frames only count up. After that it moves 8 px per
                    // frame and hurts on contact. It stops after 200 frames, or strikes when the
                    // player pushes it, and turns back at walls and ledges.
                    case 12:
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gcr" : "gcl");
                        sprite[11]++;
                        if (sprite[11] > 40) {
                            sprite[2] += sprite[7] << 3;
                            sprite[6] |= 0x80;
                        }
                        if (isStandingOnSolid(sprite) && !isBlocked(sprite)) {
                            if (sprite[11] >= 200) {
                                sprite[8] = 3;
                            } else if ((sprite[6] & 0x100) != 0) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                            }
                        } else {
                            sprite[2] -= sprite[7] << 3;
                            sprite[7] = (short) -sprite[7];
                            sprite[8] = 3;
                        }
                        // Dust appears on every even count.
                        if ((sprite[11] & 1) == 0) {
                            spawnEffect(sprite[2], sprite[3], 6, 0, 0);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].play(sprite[7] > 0 ? "gdr" : "gdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            return;
                        }
                        sprite[2] -= sprite[7] << 2;
                        // The knockback stops at walls and at ledges.
                        if (collidesWithTerrain(sprite, false) || !isStandingOnSolid(sprite)) {
                            sprite[2] += sprite[7] << 2;
                            return;
                        }
                        break;
                    case 17:
                        // bossCount goes down as each boss is defeated; loadLevel took the count
                        // from the map.
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startDefeat(sprite);
                        updateBouncing(sprite);
                        spawnDebris(sprite, 24);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
            // Type 17: a flying boss that stays above and near the player and fires type 27 shots.
            case 17:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x52;
                        sprite[11] = 100;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 2570;
                        this.spriteAnims[index].setSheet(this.fb2Sheet);
                        this.spriteAnims[index].playLoop("f2l");
                        startBossFight((byte) 1);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
                            // Keeps its feet 20 to 80 px above the player's feet and within 120 px
                            // across, bobbing by waveTable.
                            if ((distanceY = this.playerY - sprite[3]) > 80) {
                                sprite[3] += 2;
                            } else if (distanceY < 20) {
                                sprite[3] -= 2;
                            }
                            if (distanceX > 120) {
                                sprite[2] += 2;
                            } else if (distanceX < -120) {
                                sprite[2] -= 2;
                            }
                            int facing = distanceX < 0 ? -1 : 1;
                            sprite[7] = (short) facing;
                            this.spriteAnims[index].playLoop(facing > 0 ? "f2r" : "f2l");
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            // The first shot comes after 100 frames, later ones every 80 plus
                            // randomInt(40) frames. A shot is only fired within 200 px on both
                            // axes, but the timer resets either way.
                            if (--sprite[11] <= 0) {
                                sprite[11] = (short) (80 + GameScreen.randomInt(40));
                                int toPlayerX = this.playerX - sprite[2];
                                int toPlayerY = this.playerY - sprite[3];
                                if (Math.abs(toPlayerX) < 200 && Math.abs(toPlayerY) < 200) {
                                    spawnSprite(27, sprite[2] + sprite[7] * 6, sprite[3] - 20, sprite[7] << 2, 0);
                                }
                                return;
                            }
                            break;
                        }
                    case 4:
                        {
                            // State 4 applies only while actionState is 14; otherwise it drops back
                            // to state 3 straight away.
                            if (this.actionState != 14) {
                                sprite[8] = 3;
                                return;
                            }
                            // Heads for the map centre, keeping its feet up to 60 px above it.
                            int distanceX = (this.mapWidth << 4 >> 1) - sprite[2];
                            int distanceY;
                            if ((distanceY = (this.mapHeight << 4 >> 1) - sprite[3]) > 60) {
                                sprite[3] += 2;
                            } else if (distanceY < 0) {
                                sprite[3] -= 2;
                            }
                            if (distanceX > 120) {
                                sprite[2] += 2;
                            } else if (distanceX < -120) {
                                sprite[2] -= 2;
                            }
                            sprite[7] = (short) (distanceX < 0 ? -1 : 1);
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            return;
                        }
                    case 5:
                        return;
                    case 6:
                        return;
                    case 7:
                        return;
                    case 9:
                        return;
                    case 12:
                        return;
                    case 15:
                        this.spriteAnims[index].play(sprite[7] > 0 ? "fd2r" : "fd2l");
                        sprite[8] = 16;
                        sprite[11] = 0;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startDefeat(sprite);
                        updateBouncing(sprite);
                        spawnDebris(sprite, 21);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
            // Type 18: a flying boss with a sweeping beam held in a separate type 44 slot.
            case 18:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x52;
                        sprite[11] = (short) (100 + GameScreen.randomInt(100));
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 2570;
                        // slot[13] keeps the beam slot's index for the beam states.
                        sprite[13] = (short) spawnEntity(44);
                        this.spriteAnims[index].setSheet(this.riddlerSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gsr" : "gsl");
                        startBossFight((byte) 3);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Trail effect on every fourth frame of GameScreen.frameTime.
                        if ((GameScreen.frameTime & 3L) == 0L) {
                            spawnEffect(sprite[2] + sprite[7] * -8, sprite[3], 10, 0, 0);
                            return;
                        }
                        break;
                    case 3:
                        {
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
                            // Keeps 20 to 100 px above the player.
                            if ((distanceY = this.playerY - sprite[3]) > 100) {
                                sprite[3] += 2;
                            } else if (distanceY < 20) {
                                sprite[3] -= 2;
                            }
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            // A second wave at double speed weaves it across, but only while the
                            // result stays 40 to 120 px from the player.
                            byte wave = GameEngine.waveTable[this.frameCounter << 1 & 0x3f];
                            if (distanceX > 0) {
                                if (distanceX > 120) {
                                    sprite[2] += 4;
                                } else if (distanceX < 40) {
                                    sprite[2] -= 2;
                                }
                                int shifted;
                                if ((shifted = distanceX - wave) < 120 && shifted > 40) {
                                    sprite[2] += wave;
                                }
                            } else {
                                if (distanceX < -120) {
                                    sprite[2] -= 4;
                                } else if (distanceX > -40) {
                                    sprite[2] += 2;
                                }
                                int shifted;
                                if ((shifted = distanceX - wave) > -120 && shifted < -40) {
                                    sprite[2] += wave;
                                }
                            }
                            int facing = distanceX < 0 ? -1 : 1;
                            sprite[7] = (short) facing;
                            this.spriteAnims[index].playLoop(facing > 0 ? "gsr" : "gsl");
                            // It fires when the timer is out, the player is more than 30 px below
                            // and within 150 px across. Until both hold, the timer keeps counting
                            // below zero.
                            if (--sprite[11] <= 0 && distanceY > 30 && Math.abs(distanceX) < 150) {
                                sprite[8] = 5;
                                return;
                            }
                            break;
                        }
                    case 4:
                        return;
                    case 5:
                        sprite[8] = 6;
                        sprite[11] = 100;
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gshootr" : "gshootl");
                    case 6:
                        {
                            short[] beam = this.sprites[sprite[13]];
                            short startX;
                            short startY;
                            int endX;
                            int endY;
                            if (sprite[7] > 0) {
                                startX = (short) (sprite[2] + 8);
                                startY = (short) (sprite[3] - 15);
                                // The beam lengthens as the 100-frame timer drains, from 100 px at
                                // the start to 298 px on the last frame, always aimed 200 px down.
                                // Example: timer 60 gives 300 - 120 = 180 px across.
                                endX = (short) (startX + (300 - (sprite[11] << 1)));
                                endY = (short) (startY + 200);
                            } else {
                                startX = (short) (sprite[2] - 24);
                                startY = (short) (sprite[3] - 15);
                                endX = (short) (startX - (300 - (sprite[11] << 1)));
                                endY = (short) (startY + 200);
                            }
                            // the beam stops where it hits the terrain
                            if (castRay(startX, startY, endX, endY, 1, 2, 33)) {
                                endX = this.rayHitX;
                                endY = this.rayHitY;
                            }
                            beam[2] = startX;
                            beam[3] = startY;
                            beam[12] = (short) endX;
                            beam[13] = (short) endY;
                            if ((this.frameCounter & 3) == 0) {
                                spawnEffect(endX, endY, 20, 0, 0);
                            }
                            // Setting 0x200 makes drawBeam draw the beam and makes the beam's
                            // event 1 test the player.
                            beam[6] |= 0x200;
                            if (--sprite[11] <= 0) {
                                sprite[8] = 7;
                                return;
                            }
                            break;
                        }
                    case 7:
                        {
                            short[] beam = this.sprites[sprite[13]];
                            beam[6] &= ~0x200;
                            sprite[8] = 3;
                            sprite[11] = (short) (100 + GameScreen.randomInt(50));
                            return;
                        }
                    case 12:
                        return;
                    // Hit: the beam goes off, then the boss drifts 4 px per frame away from the
                    // player and 1 px up for 30 frames.
                    case 15:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gdr" : "gdl");
                            sprite[8] = 16;
                            sprite[11] = 30;
                            short[] beam = this.sprites[sprite[13]];
                            beam[6] &= ~0x200;
                        }
                    case 16:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        sprite[2] -= sprite[7] << 2;
                        sprite[3]--;
                        return;
                    case 17:
                        {
                            short[] beam = this.sprites[sprite[13]];
                            beam[6] &= ~0x200;
                            this.bossCount--;
                            GameEngine.score += 1000;
                            GameEngine.hudDirty |= 4;
                            startDefeat(sprite);
                            updateBouncing(sprite);
                            spawnDebris(sprite, 26);
                            releaseSlot(sprite);
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 20: a rocket with a 100-frame lifetime.
            case 20:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "rr" : "rl");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        sprite[9] = 100;
                        return;
                    case 3:
                        {
                            int exploded = 0;
                            // Explodes when its lifetime runs out, when playerContainsPoint reports
                            // its point, when it meets solid terrain, or when it overlaps the player
                            // attack. Otherwise it moves by sprite[7] across and sprite[10] down.
                            if (--sprite[9] > 0 && !playerContainsPoint(sprite[2], sprite[3])) {
                                if (isSolidAt(sprite[2], sprite[3])) {
                                    int tile;
                                    // When modeFlags[2] is non-zero and tileIdAt gives 2..27 at
                                    // the impact tile, that tile is set to 0 on layer 1.
                                    if (this.modeFlags[2] != 0 && (tile = tileIdAt(sprite[2] >> 4, sprite[3] >> 4)) >= 2
                                            && tile <= 27) {
                                        setTile((byte) 1, sprite[2] >> 4, sprite[3] >> 4, (byte) 0);
                                    }
                                    exploded = 1;
                                } else if (this.playerAttack != null && overlaps(sprite, this.playerAttack)) {
                                    exploded = 1;
                                    reflectPlayerAttack();
                                } else {
                                    this.spriteAnims[index].update();
                                    sprite[2] += sprite[7];
                                    sprite[3] += sprite[10];
                                    short halfWidth = sprite[4];
                                    int halfHeight = sprite[5] >> 1;
                                    if ((sprite[12] & 1) == 0) {
                                        spawnEffect(sprite[2] + sprite[7] * -halfWidth, sprite[3] - halfHeight, 6, 0, 0);
                                    }
                                }
                            } else {
                                exploded = 1;
                            }
                            if (exploded != 0) {
                                int halfHeight = sprite[5] >> 1;
                                // Every explosion tests the player within 30 px of the rocket's
                                // centre.
                                checkPlayerHit(sprite[2], sprite[3] - halfHeight, 30, 30);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 2, 0, 0);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 1, 0, 0);
                                releaseSlot(sprite);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 21: like type 16, but with 20 hit points and no shooting; the attack range
            // always starts a charge.
            case 21:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        // 5140 is 0x1414: twenty of twenty hit points.
                        sprite[9] = 5140;
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setSheet(this.crocSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                        startBossFight((byte) 2);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        sprite[6] &= ~0x80;
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            if (isInMeleeRange(sprite, 30)) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                                sprite[11] = 5;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                return;
                            }
                            if (isInAttackRange(sprite)) {
                                sprite[8] = 12;
                                sprite[11] = 0;
                                return;
                            }
                            sprite[2] += sprite[7] * 3;
                            boolean blocked = isBlocked(sprite);
                            int footTiles;
                            if ((footTiles = getFootTiles(sprite)) != 3) {
                                if (sprite[7] > 0 && (footTiles & 2) == 0) {
                                    blocked = true;
                                } else if (sprite[7] < 0 && (footTiles & 1) == 0) {
                                    blocked = true;
                                }
                            }
                            if (blocked) {
                                sprite[2] -= sprite[7] * 3;
                                sprite[7] = (short) -sprite[7];
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                    sprite[8] = 4;
                                    this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                    return;
                                }
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                                return;
                            }
                            break;
                        }
                    case 4:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            int attack = GameScreen.randomInt(2);
                            strikePlayerAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gkr" : "gkl");
                            }
                            sprite[8] = 6;
                            return;
                        }
                        break;
                    case 6:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[11] = (short) (10 + GameScreen.randomInt(10));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 12:
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gcr" : "gcl");
                        sprite[11]++;
                        if (sprite[11] > 40) {
                            sprite[2] += sprite[7] << 3;
                            sprite[6] |= 0x80;
                        }
                        if (isStandingOnSolid(sprite) && !isBlocked(sprite)) {
                            if (sprite[11] >= 200) {
                                sprite[8] = 3;
                            } else if ((sprite[6] & 0x100) != 0) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                            }
                        } else {
                            sprite[2] -= sprite[7] << 3;
                            sprite[7] = (short) -sprite[7];
                            sprite[8] = 3;
                        }
                        if ((sprite[11] & 1) == 0) {
                            spawnEffect(sprite[2], sprite[3], 6, 0, 0);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].play(sprite[7] > 0 ? "gdr" : "gdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            return;
                        }
                        sprite[2] -= sprite[7] << 2;
                        if (collidesWithTerrain(sprite, false) || !isStandingOnSolid(sprite)) {
                            sprite[2] += sprite[7] << 2;
                            return;
                        }
                        break;
                    case 17:
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startDefeat(sprite);
                        updateBouncing(sprite);
                        spawnDebris(sprite, 23);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            // Type 22: a flying boss like type 17 that aims type 23 balls straight at the player
            // and holds the map centre while actionState is 14.
            case 22:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x52;
                        sprite[11] = 100;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 2570;
                        this.spriteAnims[index].setSheet(this.fb1Sheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "fr" : "fl");
                        startBossFight((byte) 4);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        if ((GameScreen.frameTime & 3L) == 0L) {
                            spawnEffect(sprite[2] + sprite[7] * -8, sprite[3], 10, 0, 0);
                            return;
                        }
                        break;
                    case 3:
                        {
                            // While actionState is 14, it hands over to state 4, which holds near
                            // the map centre instead of the player.
                            if (this.actionState == 14) {
                                sprite[8] = 4;
                                return;
                            }
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
                            // Keeps 0 to 60 px above the player and within 120 px across.
                            if ((distanceY = this.playerY - sprite[3]) > 60) {
                                sprite[3] += 2;
                            } else if (distanceY < 0) {
                                sprite[3] -= 2;
                            }
                            if (distanceX > 120) {
                                sprite[2] += 2;
                            } else if (distanceX < -120) {
                                sprite[2] -= 2;
                            }
                            sprite[7] = (short) (distanceX < 0 ? -1 : 1);
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "fr" : "fl");
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            if (--sprite[11] <= 0) {
                                sprite[11] = (short) (80 + GameScreen.randomInt(40));
                                int toPlayerX = this.playerX - sprite[2];
                                int toPlayerY = this.playerY - sprite[3];
                                if (Math.abs(toPlayerX) < 200 && Math.abs(toPlayerY) < 200) {
                                    // aim the shot straight at the player
                                    int angle;
                                    // angleFixed gives a 16.16 angle; its whole part is wrapped to
                                    // 0..359 before the sin and cos lookups.
                                    if ((angle = GameScreen.angleFixed(toPlayerX << 16, toPlayerY << 16) >> 16) < 0) {
                                        angle += 360;
                                    }
                                    // Each axis is the fixed-point sin or cos times 4, reduced to
                                    // whole pixels, for a shot of about 4 px per frame.
                                    int velocityX = GameScreen.sinFixed(angle) << 2 >> 16;
                                    int velocityY = GameScreen.cosFixed(angle) << 2 >> 16;
                                    spawnSprite(23, sprite[2] + sprite[7] * 6, sprite[3] - 20, velocityX, velocityY);
                                }
                                return;
                            }
                            break;
                        }
                    case 4:
                        {
                            if (this.actionState != 14) {
                                sprite[8] = 3;
                                return;
                            }
                            int distanceX = (this.mapWidth << 4 >> 1) - sprite[2];
                            int distanceY;
                            if ((distanceY = (this.mapHeight << 4 >> 1) - sprite[3]) > 60) {
                                sprite[3] += 2;
                            } else if (distanceY < 0) {
                                sprite[3] -= 2;
                            }
                            if (distanceX > 120) {
                                sprite[2] += 2;
                            } else if (distanceX < -120) {
                                sprite[2] -= 2;
                            }
                            sprite[7] = (short) (distanceX < 0 ? -1 : 1);
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "fr" : "fl");
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            return;
                        }
                    case 5:
                        return;
                    case 6:
                        return;
                    case 7:
                        return;
                    case 9:
                        return;
                    case 15:
                        this.spriteAnims[index].play(sprite[7] > 0 ? "fdr" : "fdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            sprite[11] = 0;
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startDefeat(sprite);
                        updateBouncing(sprite);
                        spawnDebris(sprite, 22);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
            // Type 23: a ball with a 200-frame lifetime. Reaching the player starts the hold of
            // actionState 13.
            case 23:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        this.spriteAnims[index].playLoop("sball");
                        sprite[9] = 200;
                        sprite[4] = 4;
                        sprite[5] = 8;
                        // Half the height is added to y, so its point sits 4 px lower than where
                        // it was spawned.
                        sprite[3] += sprite[5] >> 1;
                        return;
                    case 3:
                        {
                            int halfHeight = sprite[5] >> 1;
                            // It ends when its time runs out or its centre meets a solid tile.
                            if (--sprite[9] > 0 && !isSolidAt(sprite[2], sprite[3] - halfHeight)) {
                                if (playerContainsPoint(sprite[2], sprite[3])) {
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 11, 0, 0);
                                    // Reaching playerContainsPoint sets actionState 13, but only when
                                    // canAct() allows it. The ball is released either way.
                                    if (canAct()) {
                                        this.actionState = 13;
                                    }
                                    releaseSlot(sprite);
                                    return;
                                }
                                this.spriteAnims[index].update();
                                sprite[2] += sprite[7];
                                sprite[3] += sprite[10];
                                if ((this.frameCounter & 1) == 0) {
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 12, 0, 0);
                                }
                                break;
                            }
                            spawnEffect(sprite[2], sprite[3] - halfHeight, 11, 0, 0);
                            releaseSlot(sprite);
                            return;
                        }
                    default:
                        break;
                }
                return;
            // Type 24: a column that extends down to the floor and retracts, hurting the player
            // along its whole length.
            case 24:
                switch (event) {
                    case 0:
                        {
                            // 0x48: immovable (8) and kept while off-screen (0x40).
                            sprite[6] |= 0x48;
                            int tileX = sprite[2] >> 4;
                            int tileY;
                            int startTileY = tileY = sprite[3] >> 4;
                            int tile;
                            // search downwards for the first solid tile
                            for (; (tile = tileIdAt(tileX, tileY)) < 2 || tile > 33; tileY++) {}
                            sprite[13] = (short) (tileY - startTileY << 4);
                            sprite[10] = 1;
                            return;
                        }
                    case 1:
                        // The hurt box is 32 px wide from slot[2] and slot[12] px tall from
                        // slot[3], matching what drawSprites draws.
                        checkPlayerOverlap(sprite[2], sprite[3], 32, sprite[12]);
                        return;
                    case 3:
                        // slot[10] is the direction. 1 extends 13 px per frame to the full length,
                        // -1 retracts 6 px per frame to 32 px, and each end holds for 50 frames in
                        // state 4.
                        if (sprite[10] > 0) {
                            sprite[12] += 13;
                            if (sprite[12] >= sprite[13]) {
                                sprite[12] = sprite[13];
                                sprite[10] = -1;
                                sprite[11] = 50;
                                sprite[8] = 4;
                                return;
                            }
                            break;
                        }
                        sprite[12] -= 6;
                        if (sprite[12] <= 32) {
                            sprite[12] = 32;
                            sprite[10] = 1;
                            sprite[11] = 50;
                            sprite[8] = 4;
                            return;
                        }
                        break;
                    case 4:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 25: an invisible trigger. drawSprites skips it, and activateTrigger runs while
            // the player is within 16 px on both axes.
            case 25:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 8;
                        return;
                    case 1:
                        {
                            int distanceX = this.playerX - sprite[2];
                            int distanceY = this.playerY - sprite[3];
                            if (Math.abs(distanceX) < 16 && Math.abs(distanceY) < 16) {
                                activateTrigger(sprite[2], sprite[3]);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 26: a drip that falls from its source tile, splashes, and then starts again.
            case 26:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        this.spriteAnims[index].playLoop("drop");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        // The position is rebuilt from the source tile at every set-up: the tile's
                        // centre, 14 px down.
                        sprite[2] = (short) ((sprite[1] >> 8 & 0xff) << 4);
                        sprite[3] = (short) ((sprite[1] & 0xff) << 4);
                        sprite[2] += 8;
                        sprite[3] += 14;
                        // 0x8a: harmful on contact (0x80), immovable (8) and solid (2).
                        sprite[6] |= 0x8a;
                        sprite[8] = 4;
                        sprite[11] = (short) (50 + GameScreen.randomInt(30));
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        // Falls 4 px per tick until isBlocked reports a hit or flag 0x100 is
                        // set, then splashes through state 17.
                        sprite[3] += 4;
                        if (!isBlocked(sprite) && (sprite[6] & 0x100) == 0) {
                            break;
                        }
                        sprite[8] = 17;
                        return;
                    case 4:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 15:
                        sprite[8] = 17;
                        return;
                    case 17:
                        sprite[8] = 18;
                        sprite[6] &= ~2;
                        this.spriteAnims[index].play("drip");
                        return;
                    case 18:
                        if (this.spriteAnims[index].isFinished()) {
                            // State 0 makes updateVisibility send event 0 on the next frame. That
                            // puts the drip back at its source tile and starts a new wait, so the
                            // drips repeat.
                            sprite[8] = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 27: a shot from the flying bosses with a 100-frame lifetime.
            case 27:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "prr" : "prl");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        sprite[9] = 100;
                        return;
                    case 3:
                        {
                            int exploded = 0;
                            // Ends on running out of lifetime, a wall at its point,
                            // playerContainsPoint, or the player attack. Otherwise it moves
                            // diagonally down, dropping as many pixels as it moves across.
                            if (--sprite[9] > 0 && !isSolidAt(sprite[2], sprite[3]) && !playerContainsPoint(sprite[2], sprite[3])) {
                                if (this.playerAttack != null && overlaps(sprite, this.playerAttack)) {
                                    exploded = 1;
                                    reflectPlayerAttack();
                                } else {
                                    this.spriteAnims[index].update();
                                    sprite[2] += sprite[7];
                                    sprite[3] += Math.abs(sprite[7]);
                                    int trailOffset = sprite[4] >> 2;
                                    if ((sprite[12] & 1) == 0) {
                                        // The trail sits a quarter of the half width behind the
                                        // shot, at its top.
                                        spawnEffect(sprite[2] + sprite[7] * -trailOffset, sprite[3] - sprite[5], 6, 0, 0);
                                    }
                                }
                            } else {
                                exploded = 1;
                            }
                            if (exploded != 0) {
                                int halfHeight = sprite[5] >> 1;
                                checkPlayerHit(sprite[2], sprite[3] - halfHeight, 40, 40);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 2, 0, 0);
                                spawnEffect(sprite[2], sprite[3] - halfHeight, 1, 0, 0);
                                releaseSlot(sprite);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Player shots: 32 slows down, turns and comes back; 37 explodes when it turns; 39
            // also moves vertically toward a target.
            case 32:
            case 37:
            case 39:
                {
                    switch (event) {
                        case 0:
                            if (sprite[0] == 32) {
                                // Only type 32 gets 0x44. Types 37 and 39 can be released by
                                // updateVisibility, which then clears playerAttack through event
                                // 2.
                                sprite[6] |= 0x44;
                            }
                            this.spriteAnims[index].setSheet(GameScreen.resources);
                            if (sprite[0] == 32) {
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "batar" : "batal");
                            } else if (sprite[0] == 37) {
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "bata3r" : "bata3l");
                            } else {
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "bata2r" : "bata2l");
                            }
                            sprite[4] = 4;
                            sprite[5] = 8;
                            return;
                        case 1:
                            {
                                this.spriteAnims[index].update();
                                int target;
                                // Until it is done (state 18), touching a solid slot damages it: 2
                                // points for type 39, 1 otherwise. The first hit turns the shot
                                // back; on the way back it keeps hitting without turning again.
                                if (sprite[8] != 18 && (target = findOverlappingSprite(sprite)) >= 0) {
                                    damageSprite(target, sprite[0] == 39 ? 2 : 1);
                                    spawnEffect(sprite[2] + sprite[4], sprite[3] + (sprite[5] >> 1), 3, 0, 0);
                                    if (sprite[8] != 13) {
                                        sprite[7] = (short) -sprite[7];
                                        sprite[8] = 13;
                                        return;
                                    }
                                }
                                break;
                            }
                        case 2:
                            this.playerAttack = null;
                            break;
                        case 3:
                            if (isSolidAt(sprite[2], sprite[3])) {
                                sprite[7] = (short) -sprite[7];
                                sprite[8] = 13;
                                return;
                            }
                            // The speed is in sixteenths of a pixel: 128 moves 8 px per frame.
                            sprite[2] += sprite[7] >> 4;
                            // Type 32 loses 4 each frame and comes back once its speed reaches
                            // zero, after about 120 px, with steps of 8, 7, 7, 7, 7, 6 and so on
                            // down to 0.
                            if (sprite[0] == 32) {
                                if (sprite[7] > 0) {
                                    sprite[7] -= 4;
                                    if (sprite[7] <= 0) {
                                        // The extra 4 makes sure the return speed is not zero.
                                        sprite[7] -= 4;
                                        sprite[8] = 13;
                                    }
                                } else {
                                    sprite[7] += 4;
                                    if (sprite[7] >= 0) {
                                        sprite[7] += 4;
                                        sprite[8] = 13;
                                    }
                                }
                            }
                            if (sprite[0] == 39) {
                                short[] target;
                                // The type 39 shot moves 2 px per frame toward the centre height
                                // of the target findSpriteAbove returns.
                                if ((target = findSpriteAbove(sprite, sprite[7])) != null) {
                                    int targetCenterY = target[3] - (target[5] >> 1);
                                    int centerY;
                                    if ((centerY = sprite[3] + (sprite[5] >> 1)) < targetCenterY) {
                                        sprite[3] += 2;
                                        return;
                                    }
                                    if (centerY > targetCenterY) {
                                        sprite[3] -= 2;
                                    }
                                }
                                return;
                            }
                            break;
                        case 13:
                            {
                                if (sprite[0] == 37) {
                                    int halfHeight = sprite[5] >> 1;
                                    // Type 37 blows up at the turn, damaging the damageable slots
                                    // within 30 px, and ends.
                                    damageNearbySprites(index, sprite[2], sprite[3], 60, 60);
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 2, 0, 0);
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 1, 0, 0);
                                    sprite[8] = 18;
                                    return;
                                }
                                // fly back towards the player
                                sprite[2] += sprite[7] >> 4;
                                // On the way back, y eases a quarter of the way toward 20 px above
                                // the player's feet each frame, and the speed grows by 6. It
                                // finishes once it passes the player's x.
                                int offsetY = sprite[3] - (this.playerY - 20);
                                sprite[3] -= offsetY >> 2;
                                if (sprite[7] > 0) {
                                    sprite[7] += 6;
                                    if (sprite[2] > this.playerX) {
                                        sprite[8] = 18;
                                        return;
                                    }
                                } else {
                                    sprite[7] -= 6;
                                    if (sprite[2] < this.playerX) {
                                        sprite[8] = 18;
                                    }
                                }
                                return;
                            }
                        case 18:
                            // Finishing clears playerAttack, so the player can shoot again.
                            this.playerAttack = null;
                            releaseSlot(sprite);
                            return;
                        default:
                            break;
                    }
                    return;
                }
            // Type 38: a long, low crawler (90 by 16 px) with two hit points that walks 4 px per
            // frame.
            case 38:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        sprite[4] = 45;
                        sprite[5] = 16;
                        sprite[9] = 514;
                        this.spriteAnims[index].setSheet(this.crocsSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "lcr" : "lcl");
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Uses getHitPoints rather than the low byte of sprite[9] to decide whether
                        // it can fall.
                        if (getHitPoints(sprite) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            return;
                        }
                        break;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "lcr" : "lcl");
                            sprite[2] += sprite[7] << 2;
                            int towardsPlayer = sprite[2] > this.playerX ? -1 : 1;
                            boolean blocked = isBlocked(sprite);
                            // A push only blocks it while it is walking toward the player.
                            if (towardsPlayer == sprite[7] && (sprite[6] & 0x100) != 0) {
                                blocked = true;
                            }
                            int footTiles;
                            if ((footTiles = getFootTiles(sprite)) != 3) {
                                if (sprite[7] > 0 && (footTiles & 2) == 0) {
                                    blocked = true;
                                } else if (sprite[7] < 0 && (footTiles & 1) == 0) {
                                    blocked = true;
                                }
                            }
                            // Outside actionState 4, it hurts the player in an 8 × 8 box just past
                            // its front edge, level with the top of its body. Facing right the box
                            // starts at x + half width; facing left it ends at x - half width.
                            if (this.actionState != 4) {
                                if (sprite[7] > 0) {
                                    checkPlayerOverlap(sprite[2] + sprite[4], sprite[3] - sprite[5], 8, 8);
                                } else {
                                    checkPlayerOverlap(sprite[2] - (sprite[4] + 8), sprite[3] - sprite[5], 8, 8);
                                }
                            }
                            if (blocked) {
                                sprite[2] -= sprite[7] << 2;
                                sprite[7] = (short) -sprite[7];
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "lcr" : "lcl");
                                return;
                            }
                            break;
                        }
                    case 15:
                        sprite[8] = 16;
                        sprite[11] = 30;
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "hr" : "hl");
                    case 16:
                        if (sprite[11]-- <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        {
                            startDefeat(sprite);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            int debrisHeight = sprite[5] - 10;
                            for (int piece = 0; piece < 4; piece++) {
                                spawnEffect(sprite[2] + GameScreen.randomInt(sprite[4]) - (sprite[4] >> 1),
                                        sprite[3] - GameScreen.randomInt(debrisHeight) - 5, 13, sprite[7] * -196608, 0);
                            }
                            releaseSlot(sprite);
                            return;
                        }
                    case 18:
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            // Type 40: a breakable box with two hit points that bursts into coins.
            case 40:
                switch (event) {
                    case 0:
                        sprite[6] |= 0x1a;
                        this.spriteAnims[index].setSheet(GameScreen.resources);
                        this.spriteAnims[index].play("bara1");
                        sprite[4] = 8;
                        sprite[5] = 24;
                        sprite[9] = 514;
                        sprite[2] += 8;
                        sprite[3] += 16;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 15:
                        this.spriteAnims[index].play("bara2");
                        // The first hit only swaps the picture. This type has no state 3 handler,
                        // so the box stays where it is.
                        sprite[8] = 3;
                        return;
                    case 17:
                        {
                            short x = sprite[2];
                            int y = sprite[3] - 6;
                            spawnEffect(x, y - 12, 15, 0, 0);
                            spawnEffect(x + 8, y - 12, 16, 0, 0);
                            spawnEffect(x, y, 17, 0, 0);
                            spawnEffect(x + 8, y, 18, 0, 0);
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            // Eight spins; each is a 5-coin type 4 when randomInt(100) is below
                            // 10, otherwise a type 3 coin.
                            for (int coin = 0; coin < 8; coin++) {
                                spawnSpin(sprite[2], sprite[3], GameScreen.randomInt(2) == 0 ? -1 : 1, GameScreen.randomInt(100) < 10 ? 4 : 3);
                            }
                            releaseSlot(sprite);
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 41: a large hovering boss (120 by 100 px), placed only under modeFlags[1]. It
            // stays to the right of the player and fires type 27 shots to the left.
            case 41:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x52;
                        sprite[11] = 100;
                        sprite[4] = 60;
                        sprite[5] = 100;
                        sprite[9] = 2056;
                        this.spriteAnims[index].setSheet(this.chopSheet);
                        this.spriteAnims[index].playLoop("chop");
                        // startBossFight is skipped when bossAnnounced is already set.
                        if (!this.bossAnnounced) {
                            startBossFight((byte) 6);
                        }
                        sprite[7] = -1;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop("chop");
                            int distanceX = sprite[2] - this.playerX;
                            int distanceY;
                            // Keeps its bottom 40 to 100 px above the player's feet and 100 to 120
                            // px to the player's right.
                            if ((distanceY = sprite[3] - this.playerY) < -100) {
                                sprite[3] += 2;
                            } else if (distanceY > -40) {
                                sprite[3] -= 2;
                            }
                            if (distanceX > 120) {
                                sprite[2] -= 2;
                            } else if (distanceX < 100) {
                                sprite[2] += 2;
                            }
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            if (--sprite[11] <= 0) {
                                sprite[11] = (short) (80 + GameScreen.randomInt(40));
                                int toPlayerX = this.playerX - sprite[2];
                                int toPlayerY = this.playerY - sprite[3];
                                if (Math.abs(toPlayerX) < 200 && Math.abs(toPlayerY) < 200) {
                                    spawnSprite(27, sprite[2] + sprite[7] * 6, sprite[3] - 20, sprite[7] << 2, 0);
                                }
                                return;
                            }
                            break;
                        }
                    case 15:
                        // Hit: 40 frames of knockback at 2 px per frame away from the player, then
                        // back to state 3.
                        sprite[8] = 16;
                        sprite[12] = 40;
                        sprite[11] = 0;
                        this.spriteAnims[index].playLoop("hit");
                    case 16:
                        if (--sprite[12] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        {
                            this.bossCount--;
                            startDefeat(sprite);
                            updateBouncing(sprite);
                            GameEngine.score += 1000;
                            GameEngine.hudDirty |= 4;
                            spawnEffect(sprite[2], sprite[3] - sprite[5], 1, 0, 0);
                            sprite[10] = -10;
                            return;
                        }
                    case 18:
                        {
                            sprite[10]++;
                            sprite[3] += sprite[10];
                            sprite[2] -= sprite[7] << 1;
                            spawnEffect(sprite[2], sprite[3] - sprite[5], 19, 0, 0);
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Type 42: like type 21, but it strikes on the frame after reaching melee range,
            // because its wind-up timer starts at 0.
            case 42:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 5140;
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setSheet(this.jkSheet);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                        startBossFight((byte) 7);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        sprite[6] &= ~0x80;
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            if (isInMeleeRange(sprite, 30)) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                                sprite[11] = 0;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                return;
                            }
                            if (isInAttackRange(sprite)) {
                                sprite[8] = 12;
                                sprite[11] = 0;
                                return;
                            }
                            sprite[2] += sprite[7] * 3;
                            boolean blocked = isBlocked(sprite);
                            int footTiles;
                            if ((footTiles = getFootTiles(sprite)) != 3) {
                                if (sprite[7] > 0 && (footTiles & 2) == 0) {
                                    blocked = true;
                                } else if (sprite[7] < 0 && (footTiles & 1) == 0) {
                                    blocked = true;
                                }
                            }
                            if (blocked) {
                                sprite[2] -= sprite[7] * 3;
                                sprite[7] = (short) -sprite[7];
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                    sprite[8] = 4;
                                    this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                    return;
                                }
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                                return;
                            }
                            break;
                        }
                    case 4:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            int attack = GameScreen.randomInt(2);
                            strikePlayerAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].play(sprite[7] > 0 ? "gkr" : "gkl");
                            }
                            sprite[8] = 6;
                            return;
                        }
                        break;
                    case 6:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[11] = (short) (10 + GameScreen.randomInt(10));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 12:
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gcr" : "gcl");
                        sprite[11]++;
                        if (sprite[11] > 40) {
                            sprite[2] += sprite[7] << 3;
                            sprite[6] |= 0x80;
                        }
                        if (isStandingOnSolid(sprite) && !isBlocked(sprite)) {
                            if (sprite[11] >= 200) {
                                sprite[8] = 3;
                            } else if ((sprite[6] & 0x100) != 0) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                            }
                        } else {
                            sprite[2] -= sprite[7] << 3;
                            sprite[7] = (short) -sprite[7];
                            sprite[8] = 3;
                        }
                        if ((sprite[11] & 1) == 0) {
                            spawnEffect(sprite[2], sprite[3], 6, 0, 0);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].play(sprite[7] > 0 ? "gdr" : "gdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            return;
                        }
                        sprite[2] -= sprite[7] << 2;
                        if (collidesWithTerrain(sprite, false) || !isStandingOnSolid(sprite)) {
                            sprite[2] += sprite[7] << 2;
                            return;
                        }
                        break;
                    case 17:
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startDefeat(sprite);
                        updateBouncing(sprite);
                        spawnDebris(sprite, 25);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            // Type 43: a stationary thrower that fires one bomb when the player comes near, then
            // stays in state 18.
            case 43:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 16;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 5140;
                        this.spriteAnims[index].setSheet(this.jbombSheet);
                        this.spriteAnims[index].playLoop("wind");
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            int distanceX = sprite[2] - this.playerX;
                            int distanceY = sprite[3] - this.playerY;
                            // It triggers within 100 px across, with the player up to 79 px above
                            // or 49 px below its feet.
                            if (Math.abs(distanceX) < 100 && distanceY < 80 && distanceY > -50) {
                                this.spriteAnims[index].play("boing");
                                sprite[8] = 5;
                                return;
                            }
                            break;
                        }
                    case 5:
                        if (this.spriteAnims[index].isFinished()) {
                            this.spriteAnims[index].play("open");
                            int distanceX;
                            int throwX;
                            if ((distanceX = this.playerX - sprite[2]) < 0) {
                                throwX = Math.min(distanceX, -80);
                            } else {
                                throwX = Math.max(distanceX, 80);
                            }
                            spawnBomb(sprite[2], sprite[3] - 24, throwX, -15, 15);
                            // This type has no state 18 handler, so it fires only once;
                            // updateVisibility may free it when it leaves the range.
                            sprite[8] = 18;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Beams: type 44 belongs to type 18, and the two type 47 slots to type 45. The owners
            // set the end points and flag 0x200.
            case 44:
            case 47:
                switch (event) {
                    case 0:
                        sprite[6] |= 0x44;
                        return;
                    case 1:
                        // active beam: flicker and hurt the player when the beam crosses them
                        if ((sprite[6] & 0x200) != 0) {
                            sprite[9] = (short) (GameScreen.randomInt(128) + 127);
                            sprite[11]++;
                            // While on, the beam hurts the player when its segment crosses the
                            // player's box, with knockback of 6 px per frame scaled by
                            // damageScale.
                            if (GameScreen.lineIntersectsRect(sprite[2], sprite[3], sprite[12], sprite[13],
                                    this.playerX - this.playerHalfWidth, this.playerY - this.playerHeight,
                                    this.playerHalfWidth << 1, this.playerHeight)) {
                                triggerDamage(this.damageScale * 393216, (byte) -8);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 45: a head boss that follows waypointRoute, fires rocket pairs and sweeps two
            // eye beams.
            case 45:
                {
                    // beamHolder is read before the switch from slot[13]: the type 46 holder whose
                    // indices 12 and 13 point at the two beam slots.
                    short[] beamHolder = this.sprites[sprite[13]];
                    switch (event) {
                        case 0:
                            {
                                sprite[6] |= 0x5a;
                                sprite[12] = 0;
                                sprite[13] = 0;
                                sprite[4] = 27;
                                sprite[5] = 74;
                                sprite[9] = 2570;
                                sprite[7] = 0;
                                sprite[11] = (short) (60 + GameScreen.randomInt(60));
                                // Creates the holder and both beams; each spawnEntity call takes a
                                // free slot.
                                sprite[13] = (short) spawnEntity(46);
                                short[] holder;
                                (holder = this.sprites[sprite[13]])[12] = (short) spawnEntity(47);
                                holder[13] = (short) spawnEntity(47);
                                this.spriteAnims[index].setSheet(this.jkheadSheet);
                                this.spriteAnims[index].playLoop("laugh");
                                startBossFight((byte) 8);
                                return;
                            }
                        case 1:
                            this.spriteAnims[index].update();
                            return;
                        case 3:
                            {
                                // Moves toward the current waypoint at 3 px per axis.
                                steerToward(sprite, 3);
                                int facing;
                                // A change of side plays a turn animation in state 4 before it
                                // resumes.
                                if ((facing = this.playerX > sprite[2] ? 1 : -1) != sprite[7]) {
                                    if (facing > 0) {
                                        this.spriteAnims[index].play("trnrr");
                                    } else {
                                        this.spriteAnims[index].play("trnrl");
                                    }
                                    sprite[7] = (short) facing;
                                    sprite[8] = 4;
                                    return;
                                }
                                if (--sprite[11] <= 0) {
                                    if (GameScreen.randomInt(2) == 0) {
                                        sprite[8] = 8;
                                        return;
                                    }
                                    sprite[8] = 5;
                                    return;
                                }
                                break;
                            }
                        case 4:
                            steerToward(sprite, 3);
                            if (this.spriteAnims[index].isFinished()) {
                                sprite[8] = 3;
                                return;
                            }
                            break;
                        case 5:
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "firer" : "firel");
                            sprite[8] = 6;
                        case 6:
                            steerToward(sprite, 1);
                            // slot[11] starts from the 0 or less left by state 3. Rockets go out
                            // at counts 8 and 16, and the volley ends at 17. Each rocket moves 4
                            // px across and 2 px toward the player's height per frame.
                            sprite[11]++;
                            if ((sprite[11] & 7) == 0) {
                                short x = sprite[2];
                                int y = sprite[3] - 22;
                                int velocityY = this.playerY > y ? 2 : -2;
                                spawnSprite(20, x, y, sprite[7] << 2, velocityY);
                                return;
                            }
                            if (sprite[11] >= 16) {
                                sprite[8] = 7;
                                return;
                            }
                            break;
                        case 7:
                            steerToward(sprite, 3);
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "hovr" : "hovl");
                            this.sprites[beamHolder[12]][6] &= ~0x200;
                            this.sprites[beamHolder[13]][6] &= ~0x200;
                            sprite[11] = (short) (60 + GameScreen.randomInt(60));
                            sprite[8] = 3;
                            return;
                        case 8:
                            // A 100-frame beam sweep that lengthens from 100 px to 298 px as the
                            // timer drains.
                            sprite[8] = 9;
                            sprite[11] = 100;
                        case 9:
                            {
                                steerToward(sprite, 1);
                                short[] holder = this.sprites[sprite[13]];
                                short[] firstBeam = this.sprites[holder[12]];
                                short[] secondBeam = this.sprites[holder[13]];
                                int[][] eyeOffsets = {{4, -31}, {17, -31}};
                                // The beams start at the two eyes, (4, -31) and (17, -31) from the
                                // body, mirrored by facing. Both beams end at the first beam's end
                                // point.
                                short startX = (short) (sprite[2] + eyeOffsets[0][0] * sprite[7]);
                                short startY = (short) (sprite[3] + eyeOffsets[0][1]);
                                int endX = (short) (startX + (300 - (sprite[11] << 1)) * sprite[7]);
                                int endY = (short) (startY + 200);
                                if (castRay(startX, startY, endX, endY, 1, 2, 33)) {
                                    endX = this.rayHitX;
                                    endY = this.rayHitY;
                                    byte tile;
                                    // every other frame the beam destroys breakable tiles it hits
                                    if ((this.frameCounter & 1) == 0 && (tile = this.tileLayers[1][this.rayHitTileY][this.rayHitTileX]) >= 2
                                            && tile <= 27) {
                                        setTile((byte) 1, this.rayHitTileX, this.rayHitTileY, (byte) 0);
                                        int tilePixelX = this.rayHitTileX << 4;
                                        int tilePixelY = this.rayHitTileY << 4;
                                        spawnEffect(tilePixelX + GameScreen.randomInt(16), tilePixelY + GameScreen.randomInt(16), 29, 0, 131072);
                                    }
                                }
                                firstBeam[2] = startX;
                                firstBeam[3] = startY;
                                firstBeam[12] = (short) endX;
                                firstBeam[13] = (short) endY;
                                firstBeam[6] |= 0x200;
                                secondBeam[6] |= 0x200;
                                if ((this.frameCounter & 3) == 0) {
                                    spawnEffect(firstBeam[12], firstBeam[13], 20, 0, 0);
                                }
                                secondBeam[12] = firstBeam[12];
                                secondBeam[13] = firstBeam[13];
                                secondBeam[2] = (short) (sprite[2] + eyeOffsets[1][0] * sprite[7]);
                                secondBeam[3] = (short) (sprite[3] + eyeOffsets[1][1]);
                                if (--sprite[11] <= 0) {
                                    sprite[8] = 7;
                                    return;
                                }
                                break;
                            }
                        case 15:
                            // Hit: both beams go off, then for 30 frames it backs away 4 px per
                            // frame and rises 4 px, since the post-decrement tests 30 down to 0
                            // before leaving.
                            sprite[8] = 16;
                            sprite[11] = 30;
                            this.spriteAnims[index].playLoop("laugh");
                            this.sprites[beamHolder[12]][6] &= ~0x200;
                            this.sprites[beamHolder[13]][6] &= ~0x200;
                        case 16:
                            if (sprite[11]-- <= 0) {
                                sprite[8] = 3;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "hovr" : "hovl");
                                return;
                            }
                            sprite[2] -= sprite[7] << 2;
                            sprite[3] -= 4;
                            return;
                        case 17:
                            this.sprites[beamHolder[12]][6] &= ~0x200;
                            this.sprites[beamHolder[13]][6] &= ~0x200;
                            // Two debris bursts are spawned for this boss.
                            this.bossCount--;
                            GameEngine.score += 1000;
                            GameEngine.hudDirty |= 4;
                            startDefeat(sprite);
                            updateBouncing(sprite);
                            spawnDebris(sprite, -1);
                            spawnDebris(sprite, -1);
                            releaseSlot(sprite);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            // Type 46: the holder of the two beam indices; it does nothing else.
            case 46:
                switch (event) {
                    case 0:
                        sprite[6] |= 0x44;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Each entry is a row of super.spawnPoints, which therefore needs at least 5 rows. npc[12] walks
     * this table and wraps to 0.
     */


    private void steerToward(short[] npc, int speed) {
        // npc[12] is the current position in waypointRoute. Each entry names a spawnPoints row
        // whose tile centre is the target.
        byte waypoint = waypointRoute[npc[12]];
        short targetGridX = super.spawnPoints[waypoint][0];
        short targetGridY = super.spawnPoints[waypoint][1];
        int targetX = targetGridX << 4;
        int targetY = targetGridY << 4;
        targetX += 8;
        targetY += 8;
        int diffX = targetX - npc[2];
        int diffY = targetY - npc[3];
        // Each axis moves by speed only when more than 4 px off, so the slot settles near the
        // target instead of overshooting back and forth.
        if (diffX > 4) {
            npc[2] += speed;
        } else if (diffX < -4) {
            npc[2] -= speed;
        }
        if (diffY > 4) {
            npc[3] += speed;
        } else if (diffY < -4) {
            npc[3] -= speed;
        }
        // Within 16 px (x plus y distance) it takes the next waypoint, wrapping back to the first.
        if (Math.abs(diffX) + Math.abs(diffY) < 16) {
            npc[12]++;
            if (npc[12] >= waypointRoute.length) {
                npc[12] = 0;
            }
        }
    }

    /**
     * The low byte of slot[9] as a signed hit-point count; the high byte, the maximum, is dropped.
     */
    private static byte getHitPoints(short[] npc) {
        return (byte) npc[9];
    }

    /**
     * Spawns three pairs of 5-coin spins, the two in each pair flung in opposite directions.
     */
    private void emitBurst(short[] npc) {
        for (int i = 0; i < 3; i++) {
            spawnSpin(npc[2], npc[3], -npc[7], 4);
            spawnSpin(npc[2], npc[3], npc[7], 4);
        }
    }

    /**
     * Hurts the player when the point (eX, eY) lies within eW across and eH up or down of the
     * player's centre, widened by the player's own half width and half height. Knockback is 6 px
     * per frame away from the point. Example: a bomb blast of 32 with a player half width of 8
     * reaches 40 px sideways.
     */
    private void checkPlayerHit(int eX, int eY, int eW, int eH) {
        int dx = eX - super.playerX;
        int dy = eY - (super.playerY - ((super.crouching ? super.crouchHeight : super.playerHeight) >> 1));
        int eHW = eW + super.playerHalfWidth;
        int eHH = eH + ((super.crouching ? super.crouchHeight : super.playerHeight) >> 1);
        if (dx >= -eHW && dx <= eHW && dy >= -eHH && dy <= eHH) {
            triggerDamage(dx > 0 ? -393216 : 393216, (byte) -8);
        }
    }


    /**
     * Marks a slot as defeated: not written back (4), no longer solid (2 cleared), falling in
     * state 18. It also spawns two coin spins and, one time in ten, an extra 5-coin spin.
     */
    private void startDefeat(short[] npc) {
        npc[6] |= 4;
        npc[6] &= 0xFFFFFFFD;
        npc[8] = 18;
        spawnSpin(npc[2], npc[3], -npc[7], 3);
        spawnSpin(npc[2], npc[3], npc[7], 3);
        if (GameScreen.randomInt(100) < 10) {
            spawnSpin(npc[2], npc[3], -npc[7], 4);
        }
    }

    /**
     * Moves a slot in state 19 with simple bounce physics and leaves other states alone. Returns
     * at once while GameScreen.verificarChecksum1 is true.
     */
    private void updateBouncing(short[] npc) {
        Object debounce_1 = null;
        if (GameScreen.verificarChecksum1()) {
            return;
        }

        if (npc[8] == 19) {
            short prevX = npc[2];
            short prevY = npc[3];
            // x moves by the speed divided by 32, with the speed shrinking toward zero by 1 each
            // frame. Hitting terrain restores x and reverses the speed.
            npc[2] += npc[7] / 32;
            if (npc[7] > 0) {
                npc[7]--;
            } else {
                npc[7]++;
            }
            if (collidesWithTerrain(npc, false)) {
                npc[2] = prevX;
                npc[7] = (short) -npc[7];
            }
            // y moves by the vertical speed plus 1, and the speed grows by 1 as gravity.
            npc[3] += npc[10];
            npc[3]++;
            npc[10]++;
            // The physics flag lets a falling slot land on platform tiles 28 to 33 as well as
            // solid ones.
            if (collidesWithTerrain(npc, true)) {
                npc[3] = prevY;
                // Landing at 1 to 3 px per frame ends the bounce in state 3. Faster landings lose
                // a quarter of the speed and bounce back up. Example: landing at 12 gives 12 - 3 =
                // 9 and a rebound at -9.
                if (npc[10] > 0 && npc[10] < 4) {
                    npc[8] = 3;
                }
                if (npc[10] > 0) {
                    npc[10] -= (npc[10] >> 2);
                }
                npc[10] = (short) -npc[10];
            }
        }
    }


    /**
     * Checks a point 20 px above the slot's feet against the player's box. The reach runs from the
     * slot's centre to 30 px past its edge on the facing side, and a hit gives 6 px per frame of
     * knockback away from the slot.
     */
    private boolean strikePlayerAhead(short[] npc, int pushback, int r) {
        int emX = super.playerX - super.playerHalfWidth;
        int emXTwo = super.playerX + super.playerHalfWidth;
        int emY = super.playerY - (super.crouching ? super.crouchHeight : super.playerHeight);
        int emYTwo = super.playerY;

        // Reach extends from the sprite's centre to beyond its edge on the side it faces
        int reachLeft;
        int reachRight = reachLeft = npc[2];
        short halfW = npc[4];
        if (npc[7] > 0) {
            reachRight += halfW + 30;
        } else {
            reachLeft -= halfW + 30;
        }
        int fY = npc[3];
        fY -= 20;

        if (fY >= emY && fY < emYTwo && reachRight >= emX && reachLeft < emXTwo) {
            triggerDamage((npc[2] > super.playerX ? -1 : 1) * 393216, (byte) -8);
            return true;
        }

        return false;
    }


    /**
     * Ignores slots already in state 14 or higher. Otherwise it turns the slot toward the player,
     * subtracts dmg from the low byte of slot[9] while keeping the maximum in the high byte, and
     * sets state 17 at 0 or below, else 15. Example: 0x0A0A hit for 1 becomes 0x0A09.
     */
    private void damageSprite(int idx, int dmg) {
        short[] npc = super.sprites[idx];
        if (npc[8] < 14) {
            npc[7] = (short) (npc[2] > super.playerX ? -1 : 1);
            byte hp = (byte) npc[9];
            hp -= dmg;
            if (hp <= 0) {
                npc[8] = 17;
            } else {
                npc[8] = 15;
            }
            npc[9] &= 0xFF00;
            npc[9] |= (0x00FF & hp);
        }
    }

    /**
     * Returns the last damageable slot, in table order, whose box meets a 200 px wide window on
     * the side given by direction, starting at self's right edge, and whose body overlaps the band
     * from 64 px above to 32 px below self's feet. Returns null if none does.
     */
    private short[] findSpriteAbove(short[] self, int direction) {
        int searchX = self[2];
        searchX += self[4];
        int searchY = self[3];
        searchY += 32;

        if (direction < 0) {
            searchX -= 200;
        }

        short[] result = null;

        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if (self != npc && (npc[6] & 16) != 0) {
                if (npc[3] > searchY - 96 && npc[3] - npc[5] < searchY) {
                    if (npc[2] + npc[4] >= searchX &&
                            npc[2] - npc[4] < searchX + 200) {
                        if (Math.abs(searchX - npc[2]) < 9999) {
                            result = npc;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Deals 2 points to every other damageable slot whose box meets the area within 30 px of (eX,
     * eY).
     */
    private void damageNearbySprites(int selfIdx, int eX, int eY, int eW, int eH) {
        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if (i != selfIdx) {
                if ((npc[6] & 16) != 0) {
                    if (npc[3] > eY - 30 && npc[3] - npc[5] < eY + 30) {
                        if (npc[2] + npc[4] >= eX - 30 &&
                                npc[2] - npc[4] < eX + 30) {
                            damageSprite(i, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wall test for walkers: the non-physics terrain test, which counts only tiles 2 to 27.
     */
    private boolean isBlocked(short[] npc) {
        return collidesWithTerrain(npc, false);
    }

    /**
     * Returns the index of the first solid slot (flag 2), other than self, whose box overlaps
     * self's, or -1.
     */
    private int findOverlappingSprite(short[] self) {
        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if ((npc[6] & 2) != 0 && npc != self) {
                int distX = self[4];
                distX += npc[4];
                int actualDistX = Math.abs(npc[2] - self[2]);
                int distY = npc[3];
                distY -= self[3];
                if (actualDistX < distX && distY < npc[5] && distY > -self[5]) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Box overlap for two slots, each spanning its x plus or minus its half width, and its height
     * above its bottom line.
     */
    private static boolean overlaps(short[] npc1, short[] npc2) {
        int distX = npc1[4];
        distX += npc2[4];
        int actualDistX = Math.abs(npc2[2] - npc1[2]);
        int distY = npc2[3];
        distY -= npc1[3];
        if (actualDistX < distX && distY < npc2[5] && distY > -npc1[5]) {
            return true;
        }

        return false;
    }


    /**
     * Points outside the map count as solid, so projectiles end at the map edge.
     */
    private boolean isSolidAt(int pX, int pY) {
        int gridX = pX >> 4;
        int gridY = pY >> 4;
        if (gridX < 0 || gridX >= super.mapWidth || gridY < 0 || gridY >= super.mapHeight) {
            return true;
        }
        byte tile = super.tileLayers[1][gridY][gridX];
        if (tile >= 2 && tile <= 27) {
            return true;
        }
        return false;
    }

    /**
     * Tests the four corners of a slot's box against layer 1, and any corner outside the map
     * counts as a hit. With physics true and the slot falling, the bottom corners also stop on
     * platform tiles 28 to 33.
     */
    private boolean collidesWithTerrain(short[] npc, boolean physics) {
        short halfW = npc[4];
        short halfH = npc[5];

        int leftX = npc[2] - halfW;
        leftX = leftX >> 4;
        int bottomY = npc[3];
        bottomY = bottomY >> 4;
        int rightX = npc[2] + halfW;
        rightX = rightX >> 4;
        int topY = npc[3] - halfH;
        topY = topY >> 4;

        if (leftX < 0 || rightX >= super.mapWidth || topY < 0 || bottomY >= super.mapHeight) {
            return true;
        }

        // Only these four corner tiles are tested.
        byte btmLeft = super.tileLayers[1][bottomY][leftX];
        byte btmRight = super.tileLayers[1][bottomY][rightX];
        byte topLeft = super.tileLayers[1][topY][leftX];
        byte topRight = super.tileLayers[1][topY][rightX];

        if (physics && npc[10] > 0) {
            if (btmRight >= 2 && btmRight <= 33 ||
                    topRight >= 2 && topRight <= 27) {
                return true;
            }
            if (btmLeft >= 2 && btmLeft <= 33 ||
                    topLeft >= 2 && topLeft <= 27) {
                return true;
            }
            return false;
        }

        if (btmRight >= 2 && btmRight <= 27 ||
                topRight >= 2 && topRight <= 27) {
            return true;
        }
        if (btmLeft >= 2 && btmLeft <= 27 ||
                topLeft >= 2 && topLeft <= 27) {
            return true;
        }
        return false;
    }

    /**
     * Tests the tile one pixel below the centre of the feet for any standing tile from 2 to 33.
     */
    private boolean isStandingOnSolid(short[] npc) {
        int gridX = npc[2] >> 4;
        int gridY = npc[3] + 1 >> 4;
        int tile = tileIdAt(gridX, gridY);
        if (tile >= 2 && tile <= 33) {
            return true;
        }
        return false;
    }

    /**
     * Bits for floor under each bottom corner, one pixel below the feet: 2 for right, 1 for left.
     * Off-map columns or rows give 0, so map edges count as drop-offs.
     */
    private int getFootTiles(short[] npc) {
        int footBits = 0;
        short halfW = npc[4];
        int leftX = npc[2] - halfW;
        leftX = leftX >> 4;
        int bottomY = npc[3] + 1;
        bottomY = bottomY >> 4;
        int rightX = npc[2] + halfW;
        rightX = rightX >> 4;
        if (leftX < 0 || rightX >= super.mapWidth || bottomY >= super.mapHeight) {
            return 0;
        }
        byte left = super.tileLayers[1][bottomY][leftX];
        byte right = super.tileLayers[1][bottomY][rightX];
        if (right >= 2 && right <= 33) {
            footBits |= 2;
        }
        if (left >= 2 && left <= 33) {
            footBits |= 1;
        }
        return footBits;
    }


    /**
     * True when the player is not invulnerable, hurt (9) or dead (11), the vertical spans overlap,
     * the slot faces the player, and the gap between centres is under 30 px plus the player's half
     * width.
     */
    private boolean isInMeleeRange(short[] npc, int detectionRange) {
        boolean canChase = super.invulnerableTimer <= 0 &&
                super.actionState != 9 &&
                super.actionState != 11;
        if (!canChase) {
            return false;
        }

        boolean withinHeight = super.playerY - super.playerHeight < npc[3] &&
                super.playerY > npc[3] - npc[5];
        if (!withinHeight) {
            return false;
        }

        int dx = npc[2] - super.playerX;
        boolean facing = (dx > 0 && npc[7] < 0) || (dx < 0 && npc[7] > 0);
        if (!facing) {
            return false;
        }

        int range = Math.abs(dx);
        if (range >= 30 + super.playerHalfWidth) {
            return false;
        }

        return true;
    }

    /**
     * The same tests, with canAct in place of the first check, but the gap between centres must be
     * more than 110 and less than 180 px.
     */
    private boolean isInAttackRange(short[] npc) {
        if (!canAct()) {
            return false;
        }

        boolean withinHeight = super.playerY - super.playerHeight < npc[3] &&
                super.playerY > npc[3] - npc[5];
        if (!withinHeight) {
            return false;
        }

        int dx = npc[2] - super.playerX;
        boolean facing = (dx > 0 && npc[7] < 0) || (dx < 0 && npc[7] > 0);
        if (!facing) {
            return false;
        }

        int range = Math.abs(dx);
        if (range <= 110 || range >= 180) {
            return false;
        }

        return true;
    }
    /**
     * Hits damageable slots (flag 0x10) in a box from the player's centre out to l plus the half
     * width in direction dir. h is negative; a slot counts when its body overlaps the band from
     * the feet up to h pixels above them. Example: a half width of 8 and l of 20 reach 28 px.
     */
    private void damageSpritesInFront(int dir, int h, int l) {
        l += super.playerHalfWidth;
        int dmgX1;
        int dmgX2;
        if (dir > 0) {
            dmgX1 = super.playerX;
            dmgX2 = dmgX1 + l;
        } else {
            dmgX2 = super.playerX;
            dmgX1 = dmgX2 - l;
        }
        int dmgY1 = super.playerY;
        int dmgY2 = dmgY1 + h;

        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if ((npc[6] & 16) != 0) {
                if (dmgY1 >= npc[3] - npc[5] && dmgY2 <= npc[3]) {
                    if (dmgX2 >= npc[2] - npc[4] && dmgX1 <= npc[2] + npc[4]) {
                        damageSprite(i, 1);
                    }
                }
            }
        }
    }

    /**
     * Hurts the player when their box overlaps the box eW wide and eH tall from (eX, eY), knocking
     * them 6 px per frame away from the box's centre x.
     */
    private void checkPlayerOverlap(int eX, int eY, int eW, int eH) {
        if (super.playerY > eY &&
                super.playerY - (super.crouching ? super.crouchHeight : super.playerHeight) < eY + eH &&
                super.playerX + super.playerHalfWidth >= eX &&
                super.playerX - super.playerHalfWidth < eX + eW) {
            triggerDamage((eX + (eW >> 1)) - super.playerX > 0 ? -393216 : 393216, (byte) -8);
        }
    }

    /**
     * Applies one point of damage unless canAct refuses. Health at 0 or below starts the death
     * burst (10), otherwise the hurt state (9). velocityX gets the 16.16 knockback and velocityY
     * the whole-pixel lift. Returns whether the damage was applied.
     */
    private boolean triggerDamage(int knockbackX, byte knockbackY) {
        if (!canAct()) {
            return false;
        }
        // Sets bit 128 of hudDirty; resetState clears it.
        GameEngine.hudDirty |= 128;
        super.health--;
        if (super.health <= 0) {
            super.actionState = 10;
            super.playerSprite.play(super.facing > 0 ? "dr" : "dl");
        } else {
            super.actionState = 9;
            super.playerSprite.play(super.facing > 0 ? "dr" : "dl");
        }
        super.velocityX = knockbackX;
        super.velocityY = knockbackY;
        return true;
    }

    /**
     * Solid test for a single pixel through tileIdAt, counting tiles 2 to 27.
     */
    private boolean isSolidAtPixel(int x, int y) {
        int tileX = x;
        tileX = tileX >> 4;
        int tileY = y;
        tileY = tileY >> 4;

        int result = tileIdAt(tileX, tileY);
        if (result >= 2 && result <= 27) {
            return true;
        }
        return false;
    }

    /**
     * True when none of six points is in a solid tile: the left edge, the centre and the right
     * edge, both at the feet and at full player height.
     */
    private boolean isFreeOfTerrain() {
        if (!isSolidAtPixel(super.playerX, super.playerY)) {
            if (!isSolidAtPixel(super.playerX - super.playerHalfWidth, super.playerY)) {
                if (!isSolidAtPixel(super.playerX + super.playerHalfWidth, super.playerY)) {
                    if (!isSolidAtPixel(super.playerX, super.playerY - super.playerHeight)) {
                        if (!isSolidAtPixel(super.playerX - super.playerHalfWidth, super.playerY - super.playerHeight)) {
                            if (!isSolidAtPixel(super.playerX + super.playerHalfWidth, super.playerY - super.playerHeight)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests the player's box against a slot's box; always false while collisionEnabled is off.
     */
    private boolean overlapsPlayer(short[] npc) {
        if (!super.collisionEnabled) return false;

        int emX = super.playerX - super.playerHalfWidth;
        int emXTwo = super.playerX + super.playerHalfWidth;
        int emY = super.crouching ? super.playerY - super.crouchHeight : super.playerY - super.playerHeight;
        int emYTwo = super.playerY;

        int enX = npc[2];
        enX = enX - npc[4];
        int enXTwo = npc[2];
        enXTwo = enXTwo + npc[4];
        int enY = npc[3];
        enY = enY - npc[5];
        int enYTwo = npc[3];

        if (emX < enXTwo && emXTwo >= enX && emY < enYTwo && emYTwo >= enY) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the player's box inside the map: the left edge at 0 or more, the right edge at most
     * the last pixel. Example: a 20-tile map and a half width of 8 keep playerX within 8..311.
     */
    private void clampToLevelX() {
        if (super.playerX - super.playerHalfWidth < 0) {
            super.playerX = super.playerHalfWidth;
            super.playerXFixed = super.playerX << 16;
        }
        if (super.playerX + super.playerHalfWidth >= super.mapWidth << 4) {
            int fixedX = super.playerHalfWidth;
            fixedX++;
            super.playerX = (short) ((super.mapWidth << 4) - fixedX);
            super.playerXFixed = super.playerX << 16;
        }
    }

    /**
     * Pushes the player out of side walls by testing the top, middle and bottom rows of both box
     * columns. A wall on the right moves the right edge just left of the wall column; a wall on
     * the left moves the left edge to the next column. Columns are not clamped, so clampToLevelX
     * must run first.
     */
    private void resolveTerrainCollision() {
        int activeHeight = super.crouching ? super.crouchHeight : super.playerHeight;
        int leftX = super.playerX - super.playerHalfWidth;
        leftX = leftX >> 4;
        int rightX = super.playerX + super.playerHalfWidth;
        rightX = rightX >> 4;
        int bottomY = super.playerY;
        bottomY = bottomY >> 4;
        int topY = super.playerY;
        topY = topY - activeHeight;
        topY = topY >> 4;
        if (bottomY < 0) {
            bottomY = 0;
        }
        if (topY < 0) {
            topY = 0;
        }
        if (bottomY >= super.mapHeight) {
            bottomY = super.mapHeight - 1;
        }
        if (topY >= super.mapHeight) {
            topY = super.mapHeight - 1;
        }
        int midY = (topY + bottomY) >> 1;

        byte lBtm = super.tileLayers[1][bottomY][leftX];
        byte lMid = super.tileLayers[1][midY][leftX];
        byte lTop = super.tileLayers[1][topY][leftX];
        byte rBtm = super.tileLayers[1][bottomY][rightX];
        byte rMid = super.tileLayers[1][midY][rightX];
        byte rTop = super.tileLayers[1][topY][rightX];


        if (rBtm >= 2 && rBtm <= 27 || rMid >= 2 && rMid <= 27 ||
                rTop >= 2 && rTop <= 27 || rBtm >= 108 && rBtm <= 111) {
            // Example: a half width of 8 and playerX 100 give rightX 6, and a wall there puts
            // playerX at 96 - 9 = 87.
            int fixedX = rightX << 4;
            fixedX -= super.playerHalfWidth + 1;
            super.playerX = (short) fixedX;
            super.playerXFixed = super.playerX << 16;
            super.velocityX = 0;
        }
        if (lMid >= 2 && lMid <= 27 || lBtm >= 2 && lBtm <= 27 || lTop >= 2 && lTop <= 27 || lTop >= 108 && lTop <= 111) {
            // Example: a half width of 8 and playerX 36 give leftX 1, and a wall there puts
            // playerX at 32 + 8 = 40.
            int fixedX = leftX + 1;
            fixedX = fixedX << 4;
            fixedX += super.playerHalfWidth;
            super.playerX = (short) fixedX;
            super.playerXFixed = super.playerX << 16;
            super.velocityX = 0;
        }


        // Touching harmful tiles 108 to 111 at a top or bottom corner hurts, with 8 px per frame
        // of knockback against the facing direction and 12 px up.
        if (lBtm >= 108 && lBtm <= 111 || rBtm >= 108 && rBtm <= 111 ||
                lTop >= 108 && lTop <= 111 ||
                rTop >= 108 && rTop <= 111) {
            if (triggerDamage((-super.facing) * 524288, (byte) -12)) {
                spawnEffect(super.playerX, super.playerY - super.playerHeight, 7, 0, 0);
            }
        }
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges outside.
     */
    private boolean playerContainsPoint(int x, int y) {
        int emX = super.playerX - super.playerHalfWidth;
        int emXTwo = super.playerX + super.playerHalfWidth;
        int emY = super.crouching ? super.playerY - super.crouchHeight : super.playerY - super.playerHeight;
        int emYTwo = super.playerY;

        if (y >= emY && y < emYTwo && x >= emX && x < emXTwo) {
            return true;
        }
        return false;
    }

    /**
     * Resets the player for a new level or a respawn. hudDirty becomes exactly 1, dropping any
     * other pending bits, and levelScore is kept only when respawning (gameState 4).
     */
    private void resetState() {
        super.health = (short) GameEngine.maxHealth;
        super.stateTimer = 0;
        super.animFrame = 0;
        super.animTimer = 0;
        super.actionState = 0;
        super.playerXFixed = 0;
        super.playerX = 0;
        super.playerY = 0;
        super.velocityX = 0;
        super.velocityY = 0;
        super.jumpTimer = 0;
        super.fallTimer = 0;
        super.shakeX = 0;
        super.shakeY = 0;
        super.shakeTimer = 0;
        super.facing = 1;
        super.ridingPlatform = null;
        GameEngine.hudDirty = 1;
        super.invulnerableTimer = 0;
        super.comboCount = 0;
        super.comboTimer = 0;
        super.actionCooldown = 0;
        super.playerAttack = null;
        if (super.gameState != 4) {
            super.levelScore = 0;
        }
        super.bonusCount = 0;
        super.levelFinished = false;
        // previous tracks the last entry that was kept, so removeEntity can unlink idx from it.
        // entity[15], the next index, is read before the removal.
        if (super.entities != null) {
            // Walk the linked entity list and drop every entry of type 27
            int idx = super.entityHead;
            int previous = -1;
            while (idx >= 0) {
                int[] entity = super.entities[idx];
                int nextIdx = entity[15];
                if (entity[0] == 27) {
                    removeEntity(idx, previous);
                } else {
                    previous = idx;
                }
                idx = nextIdx;
            }
        }
    }

    /**
     * False during the level-end message (gameState 2), while invulnerable, hurt (9), dead (11) or
     * in state 16. Damage, the attack range and the ball hold all depend on it.
     */
    private boolean canAct() {
        if (super.gameState != 2 && super.invulnerableTimer <= 0) {
            if (super.actionState != 9) {
                if (super.actionState != 11 && super.actionState != 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the player's shot around into its return state 13.
     */
    private void reflectPlayerAttack() {
        // playerAttack must be non-null.
        super.playerAttack[7] = (short) -super.playerAttack[7];
        super.playerAttack[8] = 13;
    }
}
