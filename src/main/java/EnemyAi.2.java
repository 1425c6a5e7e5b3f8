import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends GameEngine {

   public final void paint(Graphics graphics) {
      if (GameScreen.verifyChecksum0()) {
         return;
      }
      switch (super.phase) {
      case 1:
      case 2:
      case 3: {
         GameScreen.setClipRect(graphics, 0, super.clipY, super.clipW, super.clipH);
         GameScreen.setOffset(0, super.clipY);
         super.drawBackground(graphics);
         super.drawLayer(graphics, 0);
         this.drawSprites(graphics);
         // The player, hitbox and flash ring are not drawn in modes 11 and 12.
         if (super.mode != 12 && super.mode != 11) {
            int drawX = super.playerX - super.cameraX + super.spriteDx;
            int drawY = super.playerY - super.cameraY + super.spriteDy + 1;
            super.playerSprite.draw(graphics, drawX, drawY);
            if (super.showHitbox) {
               graphics.setColor(255, 80, 90);
               super.drawHitbox(graphics, super.hitboxRect);
               super.hudAnimator.draw(graphics, super.targetX - super.cameraX, super.targetY - super.cameraY);
            }

            if (super.flashTimer > 0) {
               // pulsing ring centred on the player
               int centerY = drawY - (super.spriteSize >> 1);
               // The low four bits of flashTimer cycle from 0 to 15, so the diameter runs from 85
               // (15 * 3 + 40) down to 40 and then repeats.
               int size = (15 - (super.flashTimer & 15)) * 3 + 40;
               int left = drawX - (size >> 1);
               int top = centerY - (size >> 1);
               graphics.setColor(GameScreen.randomInt(16777215));
               graphics.drawArc(left, top + super.clipY, size, size, 0, 360);
            }
         }

         super.drawLayer(graphics, 1);
         super.drawOverlay(graphics);
         // Restores the full 240x320 clip and a zero offset, so the HUD and messages are not cut
         // to the play area.
         GameScreen.setClipRect(graphics, 0, 0, 240, 320);
         GameScreen.setOffset(0, 0);
         super.drawHud(graphics);
         if (super.state == 2) {
            if (super.endImage != null) {
               // Shift binds looser than minus, so this is (240 - width) >> 1, which centres the
               // image; a width of 100 gives 70.
               graphics.drawImage(super.endImage, 240 - super.endImage.getWidth() >> 1, super.endImageY, 0);
               if (super.messageTimer > 0) {
                  GameScreen.fontRenderer.layoutLines(graphics, super.messageText.toString(), 0,
                        super.messageY + 8 + super.endImage.getHeight() + 8, 240, 160, 1);
               }
            } else if (super.messageTimer > 0) {
               GameScreen.fontRenderer.layoutLines(graphics, super.messageText.toString(), 0, super.messageY + 8, 240, 160, 1);
            }
         }

         if (super.state == 3) {
            if (super.gameOverAnimator != null) {
               short[] frame = super.gameOverSheet.getFrame(0, 0, null);
               // Parses as (320 + frame[3]) >> 1, using the fourth entry of frame 0; a value of 40
               // gives 180.
               super.gameOverAnimator.draw(graphics, 120, 320 + frame[3] >> 1);
            } else {
               GameScreen.fontRenderer.drawText(graphics, "Game Over", 120, 160, 3);
            }
         }

         if (super.levelTimer > 0 && super.state == 1) {
            GameScreen.setClipRect(graphics, 0, super.clipY, super.clipW, super.clipH);
            int textY = super.clipY + GameScreen.fontRenderer.getLineHeight();
            // slide the banner in and out at the start and end of the timer
            if (super.levelTimer > 80) {
               textY -= super.levelTimer - 80;
            }

            if (super.levelTimer < 20) {
               textY -= 20 - super.levelTimer;
            }

            // textBuilder is a shared static buffer, so it is emptied before each use.
            GameScreen.textBuilder.setLength(0);
            GameScreen.textBuilder.append((Object) MenuScreen.labelText);
            GameScreen.textBuilder.append("  :  ");
            GameScreen.textBuilder.append(super.itemsCollected);
            GameScreen.textBuilder.append("/");
            GameScreen.textBuilder.append(super.totalItems);
            int halfWidth = GameScreen.fontRenderer.measureBufferWidth(GameScreen.textBuilder) >> 1;
            GameScreen.fontRenderer.drawWrapped(graphics, GameScreen.textBuilder, 122, textY + GameScreen.fontRenderer.getLineHeight(), 1);
            // Places the icon to the left of the centred text, one label width plus half the text
            // width left of the screen centre.
            MenuScreen.terapSprite.draw(graphics, 120 - (MenuScreen.terapLabelWidth + halfWidth), textY + GameScreen.fontRenderer.getLineHeight());
            GameScreen.setClipRect(graphics, 0, 0, 240, 320);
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
         super.drawOverlay(graphics);
         GameScreen.setClipRect(graphics, 0, 0, 240, 320);
         GameScreen.setOffset(0, 0);
         super.drawHud(graphics);
         break;
      case 7:
         super.drawTransition(graphics);
         break;
      default:
         break;
      }

      if (this.started) {
         GameScreen.closeMenu();
         super.drawPause(graphics);
         GameScreen.gameStarted = false;
         GameScreen.sceneChanging = true;
      }
   }

   public final void resetInput() {
      super.tick = 0;
      // Leaving mode 16 clears all key state, so a key held during that mode does not act
      // afterwards.
      if (super.mode == 16) {
         GameScreen.gameView.lastKey = 0;
         GameScreen.gameView.keyState = 0;
         GameScreen.keysPrevious = 0;
         GameScreen.keysHeld = 0;
         super.mode = 0;
      }
   }

   private void loadLevel() {
      String levelName;
      // entries of the form "bc<digit>" switch to a chapter instead of loading a map
      if ((levelName = GameEngine.levelNames[super.levelIndex]).charAt(0) == 'b' && levelName.charAt(1) == 'c') {
         // Converts an ASCII digit to its value, so "bc3" gives chapter 3. Every name needs at
         // least two characters, and three when it starts with "bc".
         int chapter = levelName.charAt(2) - 48;
         // Drops every level reference and runs a collection before the next level or chapter
         // loads, so old and new assets are not held at the same time.
         this.clearLevelData();
         super.setChapter(chapter);
         super.state = 7;
      } else {
         super.clearAll();
         this.clearLevelData();
         super.levelFinished = false;
         super.hasItems = false;
         super.levelTimer = 100;
         super.resetCounters();
         this.resetState();

         try {
            GameScene.pushLock();
            GameScreen.gameStarted = false;
            GameScreen.sceneChanging = true;
            super.state = 5;
            // Nine base steps, plus one for each sprite set the scan finds, so the progress total
            // is fixed before any loading starts.
            GameScreen.totalWork = 9;
            GameScreen.doneWork = 0;
            GameScene.pushDepth();
            GameScreen.gcAndYield();
            GameScene.pushDepth();
            super.loadSprite(GameEngine.levelNames[super.levelIndex] + ".ctm", true);
            GameScene.pushDepth();
            super.maxSpawnIndex = 0;
            super.itemCount = 0;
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
                     super.itemCount++;
                     hasBane = true;
                     break;
                  case 17:
                     super.itemCount++;
                     hasFb2 = true;
                     break;
                  case 18:
                     super.itemCount++;
                     hasRiddler = true;
                     break;
                  case 21:
                     super.itemCount++;
                     hasCroc = true;
                     break;
                  case 22:
                     super.itemCount++;
                     hasFb1 = true;
                     break;
                  case 31:
                     super.totalItems++;
                     break;
                  case 38:
                     hasCrocs = true;
                     break;
                  case 41:
                     hasChop = true;
                     // Tile 41 counts toward itemCount only when modeFlags[1] is set. The
                     // placement pass checks the same flag, so both passes must change together.
                     if (super.modeFlags[1] != 0) {
                        super.itemCount++;
                     }
                     break;
                  case 42:
                     super.itemCount++;
                     hasJk = true;
                     break;
                  case 43:
                     hasJBomb = true;
                     break;
                  case 45:
                     super.itemCount++;
                     hasJkHead = true;
                     break;
                  case 125:
                     super.spawnX = (short) x;
                     super.spawnY = (short) y;
                     // Converts the tile to 16.16 fixed-point pixels, with 16 pixels per tile. For
                     // x = 5 this is 80 << 16.
                     super.playerXFixed = x << 4 << 16;
                     super.playerX = (short) (super.playerXFixed >> 16);
                     // Parses as ((y + 1) << 4) - 1, the bottom pixel row of the tile; y = 5 gives
                     // 95.
                     super.playerY = (short) ((y + 1 << 4) - 1);
                     // Clears the start marker so the second pass and gameplay do not see it as an
                     // object.
                     super.setTile((byte) 3, x, y, (byte) 0);
                     break;
                  default:
                     // Tiles 89 to 96 map to spawn points 0 to 7, and maxSpawnIndex keeps the
                     // highest one found.
                     if (tile >= 89 && tile <= 96) {
                        super.spawnPoints[tile - 89][0] = (short) x;
                        super.spawnPoints[tile - 89][1] = (short) y;
                        super.maxSpawnIndex = (short) Math.max(super.maxSpawnIndex, tile - 89);
                     }
                     break;
                  }
               }
            }

            int levelSlot = GameEngine.findLevelIndex(super.levelIndex);
            // Clears the low 16 bits and stores totalItems with bit 15 as a marker, keeping the
            // higher bits. totalItems must stay below 0x8000 or it runs into the marker bit.
            GameEngine.levelFlags[levelSlot] &= ~0xffff;
            GameEngine.levelFlags[levelSlot] |= super.totalItems | 0x8000;
            super.isLastLevel = levelSlot == GameEngine.levelList.length - 1;
            super.hasItems = super.itemCount > 0;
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

            GameScene.pushDepth();
            if (hasPBomb) {
               super.pbombSheet = SpriteSet.loadSprite("pbomb.csa3");
               GameScene.pushDepth();
            }

            if (hasBane) {
               super.baneSheet = SpriteSet.loadSprite("bane.csa3");
               GameScene.pushDepth();
            }

            if (hasCroc) {
               super.crocSheet = SpriteSet.loadSprite("croc.csa3");
               GameScene.pushDepth();
            }

            if (hasFb2) {
               super.fb2Sheet = SpriteSet.loadSprite("fb2.csa3");
               GameScene.pushDepth();
            }

            if (hasRiddler) {
               super.riddlerSheet = SpriteSet.loadSprite("riddler.csa3");
               GameScene.pushDepth();
            }

            if (hasJk) {
               super.jkSheet = SpriteSet.loadSprite("jk.csa3");
               GameScene.pushDepth();
            }

            if (hasFb1) {
               super.fb1Sheet = SpriteSet.loadSprite("fb1.csa3");
               GameScene.pushDepth();
            }

            if (hasGuards) {
               if (super.modeFlags[0] == 0) {
                  super.pgSheet = SpriteSet.loadSprite("pg.csa3");
               } else if (super.modeFlags[0] == 1) {
                  super.pgSheet = SpriteSet.loadSprite("jg.csa3");
               } else if (super.modeFlags[0] == 2) {
                  super.pgSheet = SpriteSet.loadSprite("cg.csa3");
               }

               // Falls back to the "pg" set when modeFlags[0] is outside 0 to 2 or the chosen load
               // returns null.
               if (super.pgSheet == null) {
                  super.pgSheet = SpriteSet.loadSprite("pg.csa3");
               }

               GameScene.pushDepth();
            }

            if (hasCrocs) {
               super.crocsSheet = SpriteSet.loadSprite("crocs.csa3");
               GameScene.pushDepth();
            }

            if (hasChop) {
               super.chopSheet = SpriteSet.loadSprite("chop.csa3");
               GameScene.pushDepth();
            }

            if (hasJkHead) {
               super.jkheadSheet = SpriteSet.loadSprite("jkhead.csa3");
               GameScene.pushDepth();
            }

            if (hasJBomb) {
               super.jbombSheet = SpriteSet.loadSprite("jbomb.csa3");
               GameScene.pushDepth();
            }

            super.resourceBank = GameScreen.resources;
            GameScene.pushDepth();
            super.spriteSheet = SpriteSet.loadSprite("bm.csa3");
            GameScene.pushDepth();
            super.playerSprite = new SpriteAnimator();
            super.playerSprite.setSheet(super.spriteSheet);
            super.playerSprite.playReverse("sr");
            super.hudAnimator = new SpriteAnimator();
            super.hudAnimator.setSheet(GameScreen.resources);
            super.hudAnimator.start((String) null, -1, 1);
            super.enemyAnimators = new SpriteAnimator[super.slotCount];

            // A new array holds only nulls, so every entry is filled before use.
            for (int index = 0; index < super.enemyAnimators.length; index++) {
               super.enemyAnimators[index] = new SpriteAnimator();
            }

            GameScene.pushDepth();
            super.finishLoad();
            // Only the last level in levelList loads the end image and message shown when state is
            // 2.
            if (super.isLastLevel) {
               super.endImage = GameScreen.loadImage("well.png");
               super.messageText = GameScreen.getText("g.cxt", 2);
               GameScreen.fontRenderer.wrapText(super.messageText);
               super.messageTimer = 0;
               super.introFlags = 0;
            }

            super.gameOverSheet = SpriteSet.loadSprite("gameover.csa3");
            if (super.gameOverSheet != null) {
               super.gameOverAnimator = new SpriteAnimator(super.gameOverSheet);
               super.gameOverAnimator.start((String) null, -1, 1);
            }

            GameScene.pushDepth();
            GameScreen.gcAndYield();
         } catch (Exception e) {
         }

         // This sits after the catch, so the lock taken by pushLock is released even when a load
         // throws. Setup then goes on with whatever did load.
         GameScene.popLock();
         super.slots = new short[super.slotCount][14];
         super.activeSlots = 0;
         super.particles = new int[60][16];
         super.resetTimers();

         // second pass: place the enemies found on the object layer
         for (int y = 0; y < super.mapHeight; y++) {
            for (int x = 0; x < super.mapWidth; x++) {
               int tile;
               // Places the same item tiles the first pass counted (16, 17, 18, 21, 22, 42, 45,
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
                  this.placeEnemy(tile, x, y);
                  break;
               case 41:
                  if (super.modeFlags[1] != 0) {
                     this.placeEnemy(tile, x, y);
                  }
                  break;
               default:
                  break;
               }
            }
         }

         super.finishSetup();
         super.state = 1;
      }

      GameScreen.pollKeys();
   }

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
      super.enemyAnimators = null;
      super.resourceBank = null;
      super.slots = null;
      super.particles = null;
      super.playerSprite = null;
      super.hudAnimator = null;
      super.spriteSheet = null;
      super.gameOverSheet = null;
      super.gameOverAnimator = null;
      super.levelCache = null;
      super.levelTable = null;
      super.levelLayer = null;
      super.levelBuffer = null;
      super.levelState = null;
      super.levelData = null;
      super.levelExtras = null;
      GameScreen.gcAndYield();
   }

   private int allocSlot(int tileX, int tileY) {
      // A slot whose slot[6] is 0 is free. The loop stops one short of the end, so the last slot
      // is never handed out here.
      for (int index = 0; index < super.slots.length - 1; index++) {
         if (super.slots[index][6] == 0) {
            super.activeSlots++;
            // remember the source tile so it can be restored on release
            super.slots[index][1] = (short) (tileX << 8 | tileY);
            return index;
         }
      }

      return -1;
   }

   private void releaseSlot(short[] slot) {
      // When bit 4 of slot[6] is set, the source tile is not restored.
      if ((slot[6] & 4) == 0) {
         int tileX = slot[1] >> 8 & 255;
         int tileY = slot[1] & 255;
         // A packed value of (0, 0) means the slot did not come from the map, so nothing is
         // written back; this is why spawnEntity allocates with (0, 0).
         if (tileX != 0 || tileY != 0) {
            // Restores the object-layer tile from the slot's type in slot[0], so the enemy can be
            // placed again from the map later.
            super.setTile((byte) 3, tileX, tileY, (byte) slot[0]);
         }
      }

      slot[6] = 0;
      // The count drops on every call, so each allocated slot must be released exactly once to
      // keep activeSlots accurate.
      super.activeSlots--;
   }

   private int spawnEntity(int type) {
      int slotIndex;
      if ((slotIndex = this.allocSlot(0, 0)) < 0) {
         return -1;
      }
      short[] slot;
      (slot = super.slots[slotIndex])[0] = (short) type;
      slot[9] = 0;
      slot[8] = 3;
      slot[6] = 1;
      slot[11] = 0;
      slot[12] = 0;
      this.dispatchEvent(slotIndex, 0);
      return slotIndex;
   }

   /**
    * The current scene must be an EnemyAi, or the cast throws ClassCastException.
    */
   public static int tileAt(int type, int tileX, int tileY) {
      return ((EnemyAi) GameScreen.currentScene).placeEnemy(type, tileX, tileY);
   }
}
