public final class EnemyAi extends GameEngine {
    /**
     * Each entry is a row of super.waypoints, which therefore needs at least 5 rows. npc[12] walks
     * this table and wraps to 0.
     */
    private static final byte[] frameTable = {4, 1, 2, 1, 0, 1, 2, 3, 2};


    private void steerToward(short[] npc, int speed) {
        byte frameIdx = frameTable[npc[12]];
        short targetGridX = super.waypoints[frameIdx][0];
        short targetGridY = super.waypoints[frameIdx][1];
        // Grid to pixel centre: tile (3, 5) becomes (56, 88).
        int targetX = targetGridX << 4;
        int targetY = targetGridY << 4;
        targetX += 8;
        targetY += 8;
        int diffX = targetX - npc[2];
        int diffY = targetY - npc[3];
        // The ±4 dead zone stops jitter; a speed above 8 can step across it.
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
        if (Math.abs(diffX + diffY) < 16) {
            npc[12]++;
            if (npc[12] >= frameTable.length) {
                npc[12] = 0;
            }
        }
    }

    /**
     * Reads the signed low byte of npc[9], the same byte damageSprite decrements as hit points.
     */
    private static byte getCounter(short[] npc) {
        return (byte) npc[9];
    }

    private void emitBurst(short[] npc) {
        for (int i = 0; i < 3; i++) {
            spawnSpin(npc[2], npc[3], -npc[7], 4);
            spawnSpin(npc[2], npc[3], npc[7], 4);
        }
    }

    /**
     * eX/eY is the centre of the box and eW/eH its half extents. The player's centre is half the
     * current height above playerY.
     */
    private void checkPlayerHit(int eX, int eY, int eW, int eH) {
        int dx = eX - super.playerX;
        int dy = eY - (super.playerY - ((super.crouching ? super.crouchHeight : super.playerHeight) >> 1));
        int eHW = eW + super.playerHalfWidth;
        int eHH = eH + ((super.crouching ? super.crouchHeight : super.playerHeight) >> 1);
        if (dx >= -eHW && dx <= eHW && dy >= -eHH && dy <= eHH) {
            // 393216 equals 6 << 16, the shift used for playerXFixed. The push is away from the
            // box centre.
            triggerDamage(dx > 0 ? -393216 : 393216, (byte) -8);
        }
    }


    private void startAttack(short[] npc) {
        // Sets bit 4 and clears bit 2, so findOverlappingSprite no longer sees this sprite.
        npc[6] |= 4;
        npc[6] &= 0xFFFFFFFD;
        npc[8] = 18;
        spawnSpin(npc[2], npc[3], -npc[7], 3);
        spawnSpin(npc[2], npc[3], npc[7], 3);
        // A third spin is added only when randomInt(100) returns below 10.
        if (GameScreen.randomInt(100) < 10) {
            spawnSpin(npc[2], npc[3], -npc[7], 4);
        }
    }

    private void updateBouncing(short[] npc) {
        Object debounce_1 = null;
        if (GameScreen.verifyChecksum1()) {
            return;
        }

        if (npc[8] == 19) {
            // Both positions are saved before moving so each axis can be rolled back on its own. X
            // is resolved before Y.
            short prevX = npc[2];
            short prevY = npc[3];
            // npc[7] is in 1/32 px, and integer division truncates toward zero, so speeds below 32
            // in magnitude move nothing. The speed then decays by 1 toward zero each tick.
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
            // Vertical speed grows by 1 each tick, with 1 px added on top.
            npc[3] += npc[10];
            npc[3]++;
            npc[10]++;
            if (collidesWithTerrain(npc, true)) {
                npc[3] = prevY;
                // A landing speed of 1..3 ends the bounce and moves the sprite to state 3.
                if (npc[10] > 0 && npc[10] < 4) {
                    npc[8] = 3;
                }
                if (npc[10] > 0) {
                    // A landing loses a quarter of its speed before reversing, for example 12
                    // becomes -9.
                    npc[10] -= (npc[10] >> 2);
                }
                npc[10] = (short) -npc[10];
            }
        }
    }


    private boolean hitsWallAhead(short[] npc, int pushback, int r) {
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


    private void damageSprite(int idx, int dmg) {
        short[] npc = super.sprites[idx];
        // States 14 and above take no damage. The hurt (15) and dying (17) states set here
        // therefore block repeated hits until the state drops below 14.
        if (npc[8] < 14) {
            // This faces the sprite toward the player and replaces any speed in npc[7] with a
            // magnitude of 1.
            npc[7] = (short) (npc[2] > super.playerX ? -1 : 1);
            // Hit points are a signed byte, so a stored low byte above 127 already reads as
            // negative and the sprite dies on its first hit.
            byte hp = (byte) npc[9];
            hp -= dmg;
            if (hp <= 0) {
                npc[8] = 17;
            } else {
                npc[8] = 15;
            }
            // Only the low byte of npc[9] holds hit points; the high byte is kept. For example,
            // 0x0305 hit for 2 becomes 0x0303.
            npc[9] &= 0xFF00;
            npc[9] |= (0x00FF & hp);
        }
    }

    private short[] findSpriteAbove(short[] self, int direction) {
        // The window starts at the sprite's right edge and is 200 px wide, moved 200 px left for a
        // negative direction. Among sprites flagged 16 in it, the last one in array order is
        // returned.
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

    private void damageNearbySprites(int selfIdx, int eX, int eY, int eW, int eH) {
        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if (i != selfIdx) {
                if ((npc[6] & 16) != 0) {
                    // Uses a fixed 60 px square around (eX, eY). The caller at selfIdx is never
                    // hit.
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

    private boolean canMoveForward(short[] npc) {
        return collidesWithTerrain(npc, false);
    }

    private int findOverlappingSprite(short[] npc2) {
        for (int i = 0; i < super.sprites.length; i++) {
            short[] npc = super.sprites[i];
            if ((npc[6] & 2) != 0 && npc != npc2) {
                int distX = npc2[4];
                distX += npc[4];
                int actualDistX = Math.abs(npc[2] - npc2[2]);
                int distY = npc[3];
                distY -= npc2[3];
                // Boxes span [y - npc[5], y]. Strict comparisons mean touching edges do not
                // overlap; the lowest index wins.
                if (actualDistX < distX && distY < npc[5] && distY > -npc2[5]) {
                    return i;
                }
            }
        }

        return -1;
    }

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
     * Tiles are 16 px. The arithmetic shift keeps negative positions negative (-1 >> 4 is -1), so
     * they reach the bounds check, and anything off the map counts as solid.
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

        // The row and column checks assume npc[4] and npc[5] are non-negative, so left <= right
        // and top <= bottom.
        if (leftX < 0 || rightX >= super.mapWidth || topY < 0 || bottomY >= super.mapHeight) {
            return true;
        }

        // topLeft/topRight are read from the bottom row and btmLeft/btmRight from the top row.
        // Only these four corner tiles are tested.
        byte topLeft = super.tileLayers[1][bottomY][leftX];
        byte topRight = super.tileLayers[1][bottomY][rightX];
        byte btmLeft = super.tileLayers[1][topY][leftX];
        byte btmRight = super.tileLayers[1][topY][rightX];

        // While falling, bottom-row tiles 28..33 also count as solid. The sprite lands on them
        // from above but passes through them otherwise.
        if (physics && npc[10] > 0) {
            if (topRight >= 2 && topRight <= 33 ||
                    btmRight >= 2 && btmRight <= 27) {
                return true;
            }
            if (topLeft >= 2 && topLeft <= 33 ||
                    btmLeft >= 2 && btmLeft <= 27) {
                return true;
            }
            return false;
        }

        if (topRight >= 2 && topRight <= 27 ||
                btmRight >= 2 && btmRight <= 27) {
            return true;
        }
        if (topLeft >= 2 && topLeft <= 27 ||
                btmLeft >= 2 && btmLeft <= 27) {
            return true;
        }
        return false;
    }

    private boolean isStandingOnSolid(short[] npc) {
        int gridX = npc[2] >> 4;
        int gridY = npc[3] + 1 >> 4;
        int tile = tileAt(gridX, gridY);
        if (tile >= 2 && tile <= 33) {
            return true;
        }
        return false;
    }

    private int getFootTiles(short[] npc) {
        int retValueStore = 0;
        short halfW = npc[4];
        int leftX = npc[2] - halfW;
        leftX = leftX >> 4;
        int bottomY = npc[3] + 1;
        bottomY = bottomY >> 4;
        int rightX = npc[2] + halfW;
        rightX = rightX >> 4;
        // Bit 1 is the left foot and bit 2 the right foot. Off the map this returns 0, unlike
        // collidesWithTerrain, which reports solid.
        if (leftX < 0 || rightX >= super.mapWidth || bottomY >= super.mapHeight) {
            return 0;
        }
        byte left = super.tileLayers[1][bottomY][leftX];
        byte right = super.tileLayers[1][bottomY][rightX];
        if (right >= 2 && right <= 33) {
            retValueStore |= 2;
        }
        if (left >= 2 && left <= 33) {
            retValueStore |= 1;
        }
        return retValueStore;
    }


    /**
     * Unlike canAct, this ignores game mode and state 16. The player must be within 30 px plus
     * half-width, with the sprite facing them; dx 0 never counts.
     */
    private boolean shouldChasePlayer(short[] npc, int detectionRange) {
        boolean canChase = super.invulnerableTimer <= 0 &&
                super.playerState != 9 &&
                super.playerState != 11;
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
        // Both ends are excluded: only 111..179 px qualifies.
        if (range <= 110 || range >= 180) {
            return false;
        }

        return true;
    }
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
                // The whole strip from playerY to playerY + h must fit inside the sprite's
                // vertical span. A dir of 0 strikes left.
                if (dmgY1 >= npc[3] - npc[5] && dmgY2 <= npc[3]) {
                    if (dmgX2 >= npc[2] - npc[4] && dmgX1 <= npc[2] + npc[4]) {
                        damageSprite(i, 1);
                    }
                }
            }
        }
    }

    /**
     * Here eX/eY is the top-left corner and eW/eH the full size, unlike checkPlayerHit.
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
     * This does nothing and returns false whenever canAct fails. Because of that, state 9 set
     * below also ignores further hits.
     */
    private boolean triggerDamage(int dmg, byte coolDown) {
        if (!canAct()) {
            return false;
        }
        // Sets bit 128 of eventFlags; resetState clears it.
        GameEngine.eventFlags |= 128;
        super.health--;
        if (super.health <= 0) {
            super.playerState = 10;
            super.animator.playAndHold(super.facing > 0 ? "dr" : "dl");
        } else {
            super.playerState = 9;
            super.animator.play(super.facing > 0 ? "dr" : "dl");
        }
        super.velocityX = dmg;
        // The second argument becomes velocityY; callers pass -8 or -12.
        super.velocityY = coolDown;
        return true;
    }

    private boolean isSolidAtPixel(int x, int y) {
        int tileX = x;
        tileX = tileX >> 4;
        int tileY = y;
        tileY = tileY >> 4;

        int result = tileAt(tileX, tileY);
        if (result >= 2 && result <= 27) {
            return true;
        }
        return false;
    }

    /**
     * Probes the feet and head rows at left, centre and right edges, always using the standing
     * height.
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

    private void clampToLevelX() {
        if (super.playerX - super.playerHalfWidth < 0) {
            super.playerX = super.playerHalfWidth;
            // playerXFixed is rewritten so it stays equal to playerX << 16.
            super.playerXFixed = super.playerX << 16;
        }
        if (super.playerX + super.playerHalfWidth >= super.mapWidth << 4) {
            int fixedX = super.playerHalfWidth;
            fixedX++;
            // Leaves a 1 px margin so the right edge stays in the last column: with mapWidth 20
            // and half-width 6, playerX is 313.
            super.playerX = (short) ((super.mapWidth << 4) - fixedX);
            super.playerXFixed = super.playerX << 16;
        }
    }

    /**
     * Rows are clamped but columns are not, so the player's edges must already lie inside the map,
     * as clampToLevelX ensures.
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
            // Pushes left so the right edge sits on the last pixel before column rightX: with
            // rightX 10 and half-width 6, playerX is 153.
            int fixedX = rightX << 4;
            fixedX -= super.playerHalfWidth + 1;
            super.playerX = (short) fixedX;
            super.playerXFixed = super.playerX << 16;
            super.velocityX = 0;
        }
        if (lMid >= 2 && lMid <= 27 || lBtm >= 2 && lBtm <= 27 || lTop >= 2 && lTop <= 27 || lTop >= 108 && lTop <= 111) {
            // Pushes right so the left edge sits on column leftX + 1: with leftX 3 and half-width
            // 6, playerX is 70. This runs after the right push and wins if both sides hit.
            int fixedX = leftX + 1;
            fixedX = fixedX << 4;
            fixedX += super.playerHalfWidth;
            super.playerX = (short) fixedX;
            super.playerXFixed = super.playerX << 16;
            super.velocityX = 0;
        }


        if (lBtm >= 108 && lBtm <= 111 || rBtm >= 108 && rBtm <= 111 ||
                lTop >= 108 && lTop <= 111 ||
                rTop >= 108 && rTop <= 111) {
            // 524288 equals 8 << 16, opposite to facing. The effect spawns only when the damage
            // was applied.
            if (triggerDamage((-super.facing) * 524288, (byte) -12)) {
                spawnEffect(super.playerX, super.playerY - super.playerHeight, 7, 0, 0);
            }
        }
    }

    private boolean containsPoint(int x, int y) {
        int emX = super.playerX - super.playerHalfWidth;
        int emXTwo = super.playerX + super.playerHalfWidth;
        int emY = super.crouching ? super.playerY - super.crouchHeight : super.playerY - super.playerHeight;
        int emYTwo = super.playerY;

        if (y >= emY && y < emYTwo && x >= emX && x < emXTwo) {
            return true;
        }
        return false;
    }

    private void resetState() {
        super.health = (short) GameEngine.maxHealth;
        super.stateTimer = 0;
        super.animFrame = 0;
        super.animTimer = 0;
        super.playerState = 0;
        super.playerXFixed = 0;
        super.playerX = 0;
        super.playerY = 0;
        super.velocityX = 0;
        super.velocityY = 0;
        super.jumpTimer = 0;
        super.fallTimer = 0;
        super.cameraOffsetX = 0;
        super.cameraOffsetY = 0;
        super.shakeTimer = 0;
        super.facing = 1;
        super.attachedObject = null;
        GameEngine.eventFlags = 1;
        super.invulnerableTimer = 0;
        super.comboCount = 0;
        super.comboTimer = 0;
        super.attackTimer = 0;
        super.targetSprite = null;
        // In game mode 4 the level score survives a reset.
        if (super.gameMode != 4) {
            super.levelScore = 0;
        }
        super.bonusCount = 0;
        super.levelFinished = false;
        if (super.entities != null) {
            // Walk the linked entity list and drop every entry of type 27
            int idx = super.entityHead;
            int previous = -1;
            while (idx >= 0) {
                int[] entity = super.entities[idx];
                // The next index is read before removal. previous only advances past kept entries,
                // so it always names the entry to relink to.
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

    private boolean canAct() {
        if (super.gameMode != 2 && super.invulnerableTimer <= 0) {
            if (super.playerState != 9) {
                if (super.playerState != 11 && super.playerState != 16) {
                    return true;
                }
            }
        }
        return false;
    }

    private void turnAround() {
        // targetSprite must be non-null.
        super.targetSprite[7] = (short) -super.targetSprite[7];
        super.targetSprite[8] = 13;
    }
}
