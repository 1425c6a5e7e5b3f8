/**
 * Behaviour for every sprite type, run through dispatchEvent. Each sprite is a short[] row of
 * this.sprites, and its animation sits at the same index in this.spriteAnims.
 */
public final class EnemyAi extends GameEngine {

    /**
     * Runs one event for the sprite in slot index, and sprite[0], its type, picks the behaviour.
     * Slots as this method uses them: [2],[3] are x and foot y in pixels (>> 4 gives the tile),
     * [4] is half the width, [5] the height, [6] flag bits, [7] the facing or an x speed, [8] the
     * state, [11] a timer and [13] the slot index of a linked sprite. Event 0 sets a sprite up and
     * event 1 updates its animation. The other event values are the same numbers this code stores
     * in sprite[8] as states. After releaseSlot, every path returns without touching the sprite
     * again.
     */
    private void dispatchEvent(int index, int event) {
        short[] sprite;
        // Type 0 has no behaviour for any event.
        switch ((sprite = this.sprites[index])[0]) {
            case 0:
                return;
            case 1:
                switch (event) {
                    case 0:
                        // Every ground type shifts its spawn point by +8, +15. Tiles are 16 px (x
                        // >> 4 picks the tile), so +8 is half a tile across and +15 is the bottom
                        // pixel row of a tile whose top is y. These values are added, not
                        // assigned, so event 0 must run only once per sprite.
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        // Event 1 tests only the low byte of sprite[9]. 514 is 0x0202, so its low
                        // byte is 2. The other types use 257 (low byte 1), 2056 (8), 2570 (10) and
                        // 5140 (20).
                        sprite[9] = 514;
                        sprite[5] = 40;
                        sprite[6] |= 0x12;
                        this.spriteAnims[index].setGraphics(this.walkerGfx);
                        this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 2 : 3);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // If the low byte of sprite[9] is non-zero and the sprite has lost its
                        // footing, it enters the falling state 18 and scores 100. Fall speed
                        // sprite[10] restarts at 0, and zeroing sprite[9] means this can fire only
                        // once.
                        if ((sprite[9] & 0xff) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 12 : 13);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        {
                            // Seeing the player comes before walking: the walker stops and waits 5
                            // + randomInt(20) ticks in state 5 before attacking.
                            if (shouldChasePlayer(sprite, 30)) {
                                sprite[11] = (short) (5 + GameScreen.randomInt(20));
                                sprite[8] = 5;
                                this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 0 : 1);
                                return;
                            }
                            this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 2 : 3);
                            // The step is taken first, and every test below looks at the moved
                            // position. A blocked step is taken back before turning, so x ends
                            // where it was.
                            sprite[2] += sprite[7] * 3;
                            // A true result from canMoveForward counts as blocked, the same way
                            // every walker in this method reads it.
                            boolean blocked = canMoveForward(sprite);
                            // Flag 0x100 in sprite[6] also forces a turn.
                            if ((sprite[6] & 0x100) != 0) {
                                blocked = true;
                            }
                            int footTiles;
                            // getFootTiles returns two bits, and 3 means both are set. Facing
                            // right needs bit 2 and facing left needs bit 1. If the leading side's
                            // bit is missing, the walker turns round.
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
                                // Half the turns pause in state 4 for 20 + randomInt(40) ticks
                                // with animation 0 or 1 looping. The other half keep walking
                                // straight away.
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[11] = (short) (20 + GameScreen.randomInt(40));
                                    sprite[8] = 4;
                                    this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 0 : 1);
                                    return;
                                }
                                this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 2 : 3);
                                return;
                            }
                            break;
                        }
                    case 4:
                        // Pre-decrement: a timer of 1 ends on the first call, and so does a timer
                        // already at 0 or below.
                        if (--sprite[11] <= 0) {
                            this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 2 : 3);
                            sprite[8] = 3;
                            return;
                        }
                        break;
                    case 5:
                        if (--sprite[11] <= 0) {
                            // One roll in three (attack == 2) is the lunge of state 9. The others
                            // play one of two standing attacks and wait in state 6.
                            int attack = GameScreen.randomInt(3);
                            hitsWallAhead(sprite, 30, -20);
                            if (attack == 2) {
                                this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 9 : 8);
                                sprite[8] = 9;
                                return;
                            }
                            if (attack == 0) {
                                this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 4 : 5);
                            } else {
                                this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 6 : 7);
                            }
                            sprite[8] = 6;
                            return;
                        }
                        break;
                    // No break: after its 4 px lunge step, state 9 falls into case 6, so the lunge
                    // ends when the one-shot attack animation finishes.
                    case 9:
                        // Lunge step of 4 px per tick for a facing of ±1, taken back if it runs
                        // into terrain.
                        sprite[2] += sprite[7] << 2;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] -= sprite[7] << 2;
                        }
                    // Also reached from state 9 by fall-through.
                    case 6:
                        if (this.spriteAnims[index].isFinished()) {
                            // After the attack animation ends, the walker stands for 10 +
                            // randomInt(10) ticks in state 7 before walking again.
                            sprite[11] = (short) (10 + GameScreen.randomInt(10));
                            sprite[8] = 7;
                            this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 0 : 1);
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
                        // State 15 plays the hit animation once, moves to 16 and falls through, so
                        // the first push-back step happens on the same call.
                        this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 12 : 13);
                        sprite[8] = 16;
                    case 16:
                        // The push-back lasts as long as the one-shot animation: 2 px per tick
                        // against the facing, skipped for a tick when it would enter terrain.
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
                        // Defeat: scores 100, then releases the slot.
                        startAttack(sprite);
                        GameEngine.score += 100;
                        GameEngine.hudDirty |= 4;
                        drawParticles(sprite, 14);
                        releaseSlot(sprite);
                        return;
                    case 18:
                        // Falling: the speed grows by 1 each tick and is added to y. From rest,
                        // after 5 ticks the drop is 1+2+3+4+5 = 15 px. The sprite also drifts 2 px
                        // per tick against its facing.
                        sprite[10]++;
                        sprite[3] += sprite[10];
                        sprite[2] -= sprite[7] << 1;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        // 257 is 0x0101, so its low byte is 1.
                        sprite[9] = 257;
                        // First facing check after 40 + randomInt(50) ticks.
                        sprite[11] = (short) (40 + GameScreen.randomInt(50));
                        this.spriteAnims[index].setGraphics(this.walkerGfx);
                        this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 11 : 10);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        if ((sprite[9] & 0xff) > 0 && !isStandingOnSolid(sprite)) {
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            sprite[8] = 18;
                            sprite[9] = 0;
                            sprite[10] = 0;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 12 : 13);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        if (--sprite[11] <= 0) {
                            // When the timer runs out it turns to face the player; an equal x
                            // counts as left.
                            int facing = this.playerX - sprite[2] > 0 ? 1 : -1;
                            sprite[11] = (short) (40 + GameScreen.randomInt(50));
                            sprite[7] = (short) facing;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 11 : 10);
                            if (facing == sprite[7]) {
                                sprite[8] = 5;
                                sprite[11] = 4;
                            }
                            return;
                        }
                        break;
                    // Two-stage wind-up: state 5 waits out its 4 ticks, then state 6 starts with
                    // the timer at 0, so its pre-decrement fires on the first call.
                    case 5:
                        if (--sprite[11] <= 0) {
                            this.spriteAnims[index].playLoopAt(sprite[7] > 0 ? 11 : 10);
                            sprite[8] = 6;
                            sprite[11] = 0;
                            sprite[12] = 0;
                            return;
                        }
                        break;
                    case 6:
                        if (--sprite[11] <= 0) {
                            // The type 20 shot leaves from the front edge, half the width ahead in
                            // the facing direction and 22 px above the feet, with x speed 2 ×
                            // facing.
                            short halfWidth = sprite[4];
                            spawnSprite(20, sprite[2] + halfWidth * sprite[7], sprite[3] - 22, sprite[7] << 1, 0);
                            sprite[11] = (short) (50 + GameScreen.randomInt(50));
                            sprite[8] = 7;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        break;
                    case 7:
                        if (--sprite[11] <= 0) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 12 : 13);
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playOnceAt(sprite[7] > 0 ? 11 : 10);
                            return;
                        }
                        sprite[2] -= sprite[7] << 1;
                        if (collidesWithTerrain(sprite, false)) {
                            sprite[2] += sprite[7] << 1;
                            return;
                        }
                        break;
                    case 17:
                        startAttack(sprite);
                        GameEngine.score += 100;
                        GameEngine.hudDirty |= 4;
                        drawParticles(sprite, 14);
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
            case 3:
            case 4:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
                switch (event) {
                    case 0:
                        // Pickups created in state 19 keep their position and sprite[7]. The
                        // others get the ground offset and start with sprite[7] = 0.
                        if (sprite[8] != 19) {
                            sprite[2] += 8;
                            sprite[3] += 15;
                            sprite[7] = 0;
                        }
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        // Every pickup uses the same resource set; only the looping animation
                        // differs.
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
                    // applyGravity moves it.
                    case 3:
                    case 19:
                        {
                            // sprite[12] is a lifetime. Above 1 it counts down, and reaching 1
                            // takes the break below, which releases the pickup. Values 0 and 1
                            // never expire. Example: 3 lasts two calls and is released on the
                            // second.
                            if (sprite[12] > 1 && --sprite[12] == 1) {
                                break;
                            }
                            // Touching either the player or the current player attack collects the
                            // pickup.
                            if (!overlapsPlayer(sprite) && (this.playerAttack == null || !overlaps(sprite, this.playerAttack))) {
                                applyGravity(sprite);
                                return;
                            }
                            // collected stays 1 unless the pickup is refused. A refused pickup
                            // stays in the world and is tested again on the next call.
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
                                    if (++this.lives > 10) {
                                        this.lives = 10;
                                    }
                                    GameEngine.hudDirty |= 2;
                                    break;
                                case 28:
                                    // Health pickups are refused at full health.
                                    if (this.health >= GameEngine.maxHealth) {
                                        collected = 0;
                                        break;
                                    }
                                    // The result is always health equal to maxHealth.
                                    this.health++;
                                    this.health = (short) GameEngine.maxHealth;
                                    GameEngine.hudDirty |= 0x80;
                                    break;
                                case 29:
                                    // Ammo is capped at 9. Either ammo pickup also sets weaponType
                                    // to 37 or 39, the same numbers as the attack types handled
                                    // further down.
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
                                    this.specialCount++;
                                    // The special timer starts at 100 only when it is 0. Extra
                                    // pickups raise specialCount without extending the timer.
                                    if (this.specialTimer == 0) {
                                        this.specialTimer = 100;
                                    }
                                    GameEngine.hudDirty |= 0x40;
                                    break;
                                default:
                                    break;
                            }
                            if (collected != 0) {
                                // Once collected, the pickup leaves the world: it moves to state
                                // 20, and from here on its x and y are screen coordinates.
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
                                        targetX = this.specialHudX;
                                        targetY = this.specialHudY;
                                        break;
                                    default:
                                        break;
                                }
                                // Velocity is one sixteenth of the distance to the HUD target,
                                // fixed when the pickup is collected, so it arrives after about 16
                                // ticks. Example: screen x 40 heading for 200 gives (200 - 40) >>
                                // 4 = 10 px per tick. >> rounds towards minus infinity, so a
                                // distance of -5 gives -1, not 0.
                                sprite[7] = (short) (targetX - sprite[2] >> 4);
                                sprite[10] = (short) (targetY - sprite[3] >> 4);
                                return;
                            }
                            return;
                        }
                    case 20:
                        // State 20 keeps on the same course past the HUD target. It is released
                        // once it leaves the 0..240 by 0..320 screen rectangle.
                        sprite[2] += sprite[7];
                        sprite[3] += sprite[10];
                        if (sprite[2] >= 0 && sprite[3] >= 0 && sprite[2] <= 240 && sprite[3] <= 320) {
                            return;
                        }
                        break;
                    default:
                        // Other events do nothing and never release a pickup.
                        return;
                }
                // Reached by the lifetime break in states 3 and 19, and by state 20 leaving the
                // screen.
                releaseSlot(sprite);
                return;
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
                            // Platforms move 2 px per tick along directionDeltas[sprite[7]]. Here
                            // sprite[7] is a direction index, not a facing.
                            int dx = GameEngine.directionDeltas[sprite[7]][0] << 1;
                            int dy = GameEngine.directionDeltas[sprite[7]][1] << 1;
                            sprite[2] += dx;
                            sprite[3] += dy;
                            int tileX = sprite[2] >> 4;
                            int tileY = sprite[3] >> 4;
                            // carry the player along when riding this platform
                            if (this.ridingPlatform == sprite) {
                                // Only the platform the player is riding carries them. Player x is
                                // kept in 16.16 fixed point, so a 2 px step adds 2 << 16 = 131072,
                                // and playerX is the integer part.
                                this.playerXFixed += dx << 16;
                                this.playerX = (short) (this.playerXFixed >> 16);
                                this.playerY += dy;
                            }
                            int tile;
                            int newDirection;
                            // Marker tiles 33..36 on layer 3 set the direction to 0..3, so
                            // directionDeltas needs at least four entries. The tile is read at the
                            // new position, so the turn takes effect from the next step.
                            if ((tile = tileAt((byte) 3, tileX, tileY)) >= 33 && tile <= 36 && (newDirection = tile - 33) != sprite[7]) {
                                sprite[7] = (short) newDirection;
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 14:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        this.spriteAnims[index].setGraphics(this.bomberGfx);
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
                            // Scores 400. Unlike the other walkers, no animation starts when it
                            // falls.
                            GameEngine.score += 400;
                            GameEngine.hudDirty |= 4;
                            return;
                        }
                        break;
                    case 3:
                        {
                            // Within 150 px across of the player, on either side, it stops to
                            // throw: state 5 with a 2-tick wait.
                            int distanceX = sprite[2] - this.playerX;
                            if (Math.abs(distanceX) < 150) {
                                sprite[8] = 5;
                                sprite[11] = 2;
                                return;
                            }
                            // Walks 1 px per tick for a facing of ±1. Unlike the other walkers, it
                            // keeps a step only when standing and not blocked, and it ignores the
                            // foot tiles.
                            sprite[2] += sprite[7];
                            if (isStandingOnSolid(sprite) && !canMoveForward(sprite)) {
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
                    // After the wait, state 6 runs once: it throws and goes to state 7.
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
                            // Throw strength is the x distance to the player, but at least 80 in
                            // size with the same sign: -30 becomes -80, and 200 stays 200.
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
                    // States 15 and 16 do nothing for this type, so it gets no hit animation or
                    // push-back.
                    case 15:
                    case 16:
                        return;
                    case 17:
                        startAttack(sprite);
                        GameEngine.score += 400;
                        GameEngine.hudDirty |= 4;
                        drawParticles(sprite, -1);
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
                        // Fuse of 100 ticks.
                        sprite[9] = 100;
                        return;
                    case 3:
                    case 19:
                        this.spriteAnims[index].update();
                        // The fuse runs only while positive. At 0 the bomb explodes: a 32 × 32 hit
                        // check centred half the height above the feet, two effects, then release.
                        // With 50 ticks left, the animation switches to bomb2.
                        if (sprite[9] > 0) {
                            sprite[9]--;
                            if (sprite[9] <= 0) {
                                int halfHeight = sprite[5] >> 1;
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
                        // Gravity applies on every call that does not release the bomb.
                        applyGravity(sprite);
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 2570;
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setGraphics(this.soldierGfx);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                        startBossFight((byte) 5);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Flag 0x80 is cleared on every animation update. State 12 sets it again
                        // on each tick after its 40th, while the charge is moving.
                        sprite[6] &= ~0x80;
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            if (shouldChasePlayer(sprite, 30)) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                                // The wind-up in state 5 lasts 5 ticks.
                                sprite[11] = 5;
                                this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gbouncer" : "gbouncel");
                                return;
                            }
                            // In attack range, one chance in two each: draw and shoot (state 8),
                            // or charge (state 12).
                            if (isInAttackRange(sprite)) {
                                if (GameScreen.randomInt(2) == 0) {
                                    sprite[8] = 8;
                                    this.spriteAnims[index].playOnce(sprite[7] > 0 ? "drawr" : "drawl");
                                    return;
                                }
                                sprite[8] = 12;
                                sprite[11] = 0;
                                return;
                            }
                            sprite[2] += sprite[7] * 3;
                            boolean blocked = canMoveForward(sprite);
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
                            hitsWallAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gkr" : "gkl");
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
                        // Waits for the draw animation, then starts shooting with the counter
                        // sprite[12] at 0.
                        if (this.spriteAnims[index].isFinished()) {
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gshootr" : "gshootl");
                            sprite[12] = 0;
                            sprite[8] = 9;
                            return;
                        }
                        break;
                    case 9:
                        // Fires a type 20 shot at 4 px per tick whenever the counter is a multiple
                        // of 32, and the counter rises on every call. Shots go out at 0, 32 and
                        // 64. At 65 it stops and rests 30 + randomInt(30) ticks in state 7.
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
                    case 12:
                        // Charge: the first 40 ticks only wind up, and from tick 41 it moves 8 px
                        // per tick.
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gcr" : "gcl");
                        sprite[11]++;
                        if (sprite[11] > 40) {
                            sprite[2] += sprite[7] << 3;
                            sprite[6] |= 0x80;
                        }
                        // While standing and not blocked, the charge goes on until the counter
                        // reaches 200, or switches to an attack when flag 0x100 is set. Losing
                        // footing or being blocked takes back 8 px, turns it round and returns to
                        // walking.
                        if (isStandingOnSolid(sprite) && !canMoveForward(sprite)) {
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
                        // Effect 6 is spawned on every even counter value, wind-up included.
                        if ((sprite[11] & 1) == 0) {
                            spawnEffect(sprite[2], sprite[3], 6, 0, 0);
                            return;
                        }
                        break;
                    case 15:
                        this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gdr" : "gdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gwr" : "gwl");
                            return;
                        }
                        // Push-back of 4 px per tick, skipped for a tick if it would enter terrain
                        // or leave the ground.
                        sprite[2] -= sprite[7] << 2;
                        if (collidesWithTerrain(sprite, false) || !isStandingOnSolid(sprite)) {
                            sprite[2] += sprite[7] << 2;
                            return;
                        }
                        break;
                    case 17:
                        // Boss defeat: decrements bossCount and scores 1000 before releasing.
                        this.bossCount--;
                        GameEngine.score += 1000;
                        GameEngine.hudDirty |= 4;
                        startAttack(sprite);
                        updateBouncing(sprite);
                        drawParticles(sprite, 24);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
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
                        this.spriteAnims[index].setGraphics(this.flyerGfx);
                        this.spriteAnims[index].playLoop("f2l");
                        startBossFight((byte) 1);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            // Keeps between 20 and 80 px above the player and within 120 px
                            // across, moving 2 px per axis per tick. It then bobs by waveTable,
                            // indexed by the low 6 bits of frameCounter (64 entries used).
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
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
                            // Faces the player; equal x counts as right.
                            int facing = distanceX < 0 ? -1 : 1;
                            sprite[7] = (short) facing;
                            this.spriteAnims[index].playLoop(facing > 0 ? "f2r" : "f2l");
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            // When the timer runs out, it resets to 80 + randomInt(40) whether or
                            // not a shot goes out. The type 27 shot goes out only when the player
                            // is within 200 px on both axes.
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
                            // State 4 applies only while gameState is 14; otherwise it drops back
                            // to state 3 straight away.
                            if (this.gameState != 14) {
                                sprite[8] = 3;
                                return;
                            }
                            // The target is the map centre in pixels (mapWidth << 4 >> 1), so a
                            // 40-tile map gives 320. It holds between that centre height and 60 px
                            // above it, and within 120 px across.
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
                    // States 5, 6, 7, 9 and 12 have no behaviour for this type.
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
                        this.spriteAnims[index].playOnce(sprite[7] > 0 ? "fd2r" : "fd2l");
                        sprite[8] = 16;
                        sprite[11] = 0;
                    // Reached from 15 with the timer cleared.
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
                        startAttack(sprite);
                        updateBouncing(sprite);
                        drawParticles(sprite, 21);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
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
                        // Creates its beam sprite (type 44) and keeps that slot index in
                        // sprite[13]. States 6, 7, 15 and 17 reach the beam through it.
                        sprite[13] = (short) spawnEntity(44);
                        this.spriteAnims[index].setGraphics(this.laserFlyerGfx);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "gsr" : "gsl");
                        startBossFight((byte) 3);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Trail effect on every fourth frame of GameScreen.frameCount.
                        if ((GameScreen.frameCount & 3L) == 0L) {
                            spawnEffect(sprite[2] + sprite[7] * -8, sprite[3], 10, 0, 0);
                            return;
                        }
                        break;
                    case 3:
                        {
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
                            if ((distanceY = this.playerY - sprite[3]) > 100) {
                                sprite[3] += 2;
                            } else if (distanceY < 20) {
                                sprite[3] -= 2;
                            }
                            sprite[3] += GameEngine.waveTable[this.frameCounter & 0x3f];
                            // A second sample, taken at double speed (frameCounter << 1), sways
                            // the x distance.
                            byte wave = GameEngine.waveTable[this.frameCounter << 1 & 0x3f];
                            // Holds 40 to 120 px from the player on whichever side it is. The sway
                            // is added only if the resulting distance, distanceX - wave, would
                            // still lie inside that band.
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
                            // Firing needs three things: the timer run out, the player more than
                            // 30 px below, and the player within 150 px across. The timer keeps
                            // counting below zero while the other two fail, so it fires on the
                            // first call where they hold.
                            if (--sprite[11] <= 0 && distanceY > 30 && Math.abs(distanceX) < 150) {
                                sprite[8] = 5;
                                return;
                            }
                            break;
                        }
                    case 4:
                        return;
                    // No break: state 5 arms the beam with a 100-tick timer and falls into 6, so
                    // the beam is placed on the same call.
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
                                // The beam lengthens as the timer runs down: 300 - 2 × timer
                                // across, so 100 px at timer 100 and 298 px at timer 1, always 200
                                // px down. The start is 8 px ahead of x facing right and 24 px
                                // behind it facing left.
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
                            // The beam sprite hurts along the line from its [2],[3] to its
                            // [12],[13], and only while flag 0x200 is set (see types 44 and 47).
                            // Every way out of firing (states 7, 15 and 17) clears that flag
                            // again.
                            beam[2] = (short) startX;
                            beam[3] = (short) startY;
                            beam[12] = (short) endX;
                            beam[13] = (short) endY;
                            if ((this.frameCounter & 3) == 0) {
                                spawnEffect(endX, endY, 20, 0, 0);
                            }
                            beam[6] |= 0x200;
                            if (--sprite[11] <= 0) {
                                sprite[8] = 7;
                                return;
                            }
                            break;
                        }
                    // Switches the beam off and rests 100 + randomInt(50) ticks before moving
                    // again.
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
                    case 15:
                        {
                            // Hit: the beam goes off, then it falls through into 16 for 30 ticks
                            // of drifting 4 px back and 1 px up.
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
                            startAttack(sprite);
                            updateBouncing(sprite);
                            drawParticles(sprite, 26);
                            releaseSlot(sprite);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 20:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "rr" : "rl");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        // Lifetime of 100 ticks.
                        sprite[9] = 100;
                        return;
                    case 3:
                        {
                            int exploded = 0;
                            // Explodes when its lifetime runs out, when containsPoint reports its
                            // point, when it meets solid terrain, or when it overlaps the player
                            // attack. Otherwise it moves by sprite[7] across and sprite[10] down.
                            if (--sprite[9] > 0 && !containsPoint(sprite[2], sprite[3])) {
                                if (isSolidAt(sprite[2], sprite[3])) {
                                    int tile;
                                    // When levelFlags[2] is non-zero and tileIdAt gives 2..27 at
                                    // the impact tile, that tile is set to 0 on layer 1.
                                    if (this.levelFlags[2] != 0 && (tile = tileIdAt(sprite[2] >> 4, sprite[3] >> 4)) >= 2
                                            && tile <= 27) {
                                        setTile((byte) 1, sprite[2] >> 4, sprite[3] >> 4, (byte) 0);
                                    }
                                    exploded = 1;
                                } else if (this.playerAttack != null && overlaps(sprite, this.playerAttack)) {
                                    exploded = 1;
                                    onPlayerAttackHit();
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
                                // Blast check of 30 × 30, centred half the height above y.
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
            case 21:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 5140;
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setGraphics(this.chargerGfx);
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
                            // Works like type 16, but being in attack range always leads to a
                            // charge.
                            if (shouldChasePlayer(sprite, 30)) {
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
                            boolean blocked = canMoveForward(sprite);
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
                            hitsWallAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gkr" : "gkl");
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
                        if (isStandingOnSolid(sprite) && !canMoveForward(sprite)) {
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
                        this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gdr" : "gdl");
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
                        startAttack(sprite);
                        updateBouncing(sprite);
                        drawParticles(sprite, 23);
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
                        this.spriteAnims[index].setGraphics(this.gunFlyerGfx);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "fr" : "fl");
                        startBossFight((byte) 4);
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        if ((GameScreen.frameCount & 3L) == 0L) {
                            spawnEffect(sprite[2] + sprite[7] * -8, sprite[3], 10, 0, 0);
                            return;
                        }
                        break;
                    case 3:
                        {
                            // While gameState is 14, it hands over to state 4, which holds near
                            // the map centre instead of the player.
                            if (this.gameState == 14) {
                                sprite[8] = 4;
                                return;
                            }
                            int distanceX = this.playerX - sprite[2];
                            int distanceY;
                            // Stays between the player's height and 60 px above it, and within 120
                            // px across.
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
                                    // angleFixed takes 16.16 inputs. The integer part of its
                                    // result is lifted by 360 when negative.
                                    if ((angle = GameScreen.angleFixed(toPlayerX << 16, toPlayerY << 16) >> 16) < 0) {
                                        angle += 360;
                                    }
                                    // Shifting left by 2 before dropping the 16 fraction bits
                                    // keeps precision. A value of 0.75 (49152) gives 196608 >> 16
                                    // = 3, where shifting down first would give 0. A value of 1.0
                                    // gives 4.
                                    int velocityX = GameScreen.readFixedLow(angle) << 2 >> 16;
                                    int velocityY = GameScreen.readFixedHigh(angle) << 2 >> 16;
                                    spawnSprite(23, sprite[2] + sprite[7] * 6, sprite[3] - 20, velocityX, velocityY);
                                }
                                return;
                            }
                            break;
                        }
                    case 4:
                        {
                            if (this.gameState != 14) {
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
                        this.spriteAnims[index].playOnce(sprite[7] > 0 ? "fdr" : "fdl");
                        sprite[8] = 16;
                    case 16:
                        if (this.spriteAnims[index].isFinished()) {
                            sprite[8] = 3;
                            // The fire timer is cleared, so the next state 3 call fires straight
                            // away if the player is within reach.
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
                        startAttack(sprite);
                        updateBouncing(sprite);
                        drawParticles(sprite, 22);
                        releaseSlot(sprite);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        this.spriteAnims[index].playLoop("sball");
                        sprite[9] = 200;
                        sprite[4] = 4;
                        sprite[5] = 8;
                        // Moves y down by half the height (4), so that y minus half the height,
                        // the point tested below, is the spawn point.
                        sprite[3] += sprite[5] >> 1;
                        return;
                    case 3:
                        {
                            int halfHeight = sprite[5] >> 1;
                            // Lifetime is 200, and terrain is tested at the ball's centre. Running
                            // out or hitting terrain ends it with effect 11 and no player check.
                            if (--sprite[9] > 0 && !isSolidAt(sprite[2], sprite[3] - halfHeight)) {
                                if (containsPoint(sprite[2], sprite[3])) {
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 11, 0, 0);
                                    // Reaching containsPoint sets gameState 13, but only when
                                    // canAct() allows it. The ball is released either way.
                                    if (canAct()) {
                                        this.gameState = 13;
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
            case 24:
                switch (event) {
                    case 0:
                        {
                            sprite[6] |= 0x48;
                            // The search loop below has no other exit, so a tile with id 2..33
                            // must lie below in this column.
                            int tileX = sprite[2] >> 4;
                            int tileY;
                            int startTileY = tileY = sprite[3] >> 4;
                            int tile;
                            // search downwards for the first solid tile
                            for (; (tile = tileIdAt(tileX, tileY)) < 2 || tile > 33; tileY++) {}
                            // Reach in pixels is the number of tile rows down to that tile times
                            // 16. Example: from row 5 to row 9 gives 64.
                            sprite[13] = (short) (tileY - startTileY << 4);
                            sprite[10] = 1;
                            return;
                        }
                    case 1:
                        // Hurts the player in a strip 32 px wide whose height is the current
                        // extension sprite[12].
                        hurtPlayerInRect(sprite[2], sprite[3], 32, sprite[12]);
                        return;
                    case 3:
                        // sprite[10] is the direction. Extending adds 13 per tick and clamps to
                        // the reach: 64 is reached through 13, 26, 39, 52, then 65 clamped to 64.
                        // Retracting takes 6 per tick down to a floor of 32. Each end pauses 50
                        // ticks in state 4.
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
                            // Fires on every call while the player is within 16 px on both axes;
                            // nothing here stops it repeating.
                            if (Math.abs(distanceX) < 16 && Math.abs(distanceY) < 16) {
                                activateTrigger(sprite[2], sprite[3]);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 26:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        this.spriteAnims[index].playLoop("drop");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        // The home tile comes from sprite[1]: high byte is the column, low byte
                        // the row, each times 16. Example: 0x0A05 gives x = 160 + 8 and y = 80 +
                        // 14.
                        sprite[2] = (short) ((sprite[1] >> 8 & 0xff) << 4);
                        sprite[3] = (short) ((sprite[1] & 0xff) << 4);
                        sprite[2] += 8;
                        sprite[3] += 14;
                        sprite[6] |= 0x8a;
                        // Starts in the waiting state 4, not falling.
                        sprite[8] = 4;
                        sprite[11] = (short) (50 + GameScreen.randomInt(30));
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        // Falls 4 px per tick until canMoveForward reports a hit or flag 0x100 is
                        // set, then splashes through state 17.
                        sprite[3] += 4;
                        if (!canMoveForward(sprite) && (sprite[6] & 0x100) == 0) {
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
                    // A hit splashes it straight away.
                    case 15:
                        sprite[8] = 17;
                        return;
                    case 17:
                        sprite[8] = 18;
                        sprite[6] &= ~2;
                        this.spriteAnims[index].playOnce("drip");
                        return;
                    case 18:
                        if (this.spriteAnims[index].isFinished()) {
                            // The drop is never released. It goes to state 0, the value case 0
                            // above uses to put it back at its home tile and start a new wait.
                            sprite[8] = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                switch (event) {
                    case 0:
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "prr" : "prl");
                        sprite[4] = 4;
                        sprite[5] = 8;
                        sprite[9] = 100;
                        return;
                    case 3:
                        {
                            int exploded = 0;
                            // Ends on running out of lifetime, a wall at its point, containsPoint,
                            // or the player attack. Otherwise it moves diagonally down, dropping
                            // as many pixels as it moves across.
                            if (--sprite[9] > 0 && !hitsWall(sprite[2], sprite[3]) && !containsPoint(sprite[2], sprite[3])) {
                                if (this.playerAttack != null && overlaps(sprite, this.playerAttack)) {
                                    exploded = 1;
                                    onPlayerAttackHit();
                                } else {
                                    this.spriteAnims[index].update();
                                    sprite[2] += sprite[7];
                                    sprite[3] += Math.abs(sprite[7]);
                                    int trailOffset = sprite[4] >> 2;
                                    short height = sprite[5];
                                    if ((sprite[12] & 1) == 0) {
                                        spawnEffect(sprite[2] + sprite[7] * -trailOffset, sprite[3] - height, 6, 0, 0);
                                    }
                                }
                            } else {
                                exploded = 1;
                            }
                            if (exploded != 0) {
                                int halfHeight = sprite[5] >> 1;
                                // Blast check of 40 × 40, against 30 × 30 for type 20.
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
            // Player attack types. sprite[7] is the x speed in sixteenths of a pixel.
            case 32:
            case 37:
            case 39:
                {
                    switch (event) {
                        case 0:
                            if (sprite[0] == 32) {
                                sprite[6] |= 0x44;
                            }
                            this.spriteAnims[index].setGraphics(GameScreen.resources);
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
                                // No hits once it is being released (state 18). A hit on the way
                                // out turns it round into state 13. On the way back it keeps
                                // hitting without turning again.
                                if (sprite[8] != 18 && (target = findOverlappingSprite(sprite)) >= 0) {
                                    // Type 39 deals 2 damage, the others 1.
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
                            // A solid tile at its point sends it back straight away.
                            if (isSolidAt(sprite[2], sprite[3])) {
                                sprite[7] = (short) -sprite[7];
                                sprite[8] = 13;
                                return;
                            }
                            // The x speed is in sixteenths of a pixel: 64 moves 4 px.
                            sprite[2] += sprite[7] >> 4;
                            // Type 32 slows by 4/16 px each tick. When the speed reaches or passes
                            // 0, it is pushed a further 4 the other way and the attack turns back.
                            // From 64 that takes 16 ticks out, then the speed is -4. Types 37 and
                            // 39 keep their speed.
                            if (sprite[0] == 32) {
                                if (sprite[7] > 0) {
                                    sprite[7] -= 4;
                                    if (sprite[7] <= 0) {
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
                            // Type 39 also closes in vertically, 2 px per tick, on the sprite
                            // findSpriteAbove returns.
                            if (sprite[0] == 39) {
                                short[] target;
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
                                // Type 37 does not come back: it blasts sprites within 60 × 60 and
                                // goes to state 18.
                                if (sprite[0] == 37) {
                                    int halfHeight = sprite[5] >> 1;
                                    damageNearbySprites(index, sprite[2], sprite[3], 60, 60);
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 2, 0, 0);
                                    spawnEffect(sprite[2], sprite[3] - halfHeight, 1, 0, 0);
                                    sprite[8] = 18;
                                    return;
                                }
                                // fly back towards the player
                                sprite[2] += sprite[7] >> 4;
                                // Each tick closes a quarter of the gap to 20 px above the
                                // player's feet: a gap of 40 moves 10, then 30 >> 2 = 7. The speed
                                // grows by 6/16 per tick in the travel direction, and the attack
                                // ends once it passes the player's x.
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
                            // Clears playerAttack and frees the slot. State 2 clears playerAttack
                            // without freeing.
                            this.playerAttack = null;
                            releaseSlot(sprite);
                            return;
                        default:
                            break;
                    }
                    return;
                }
            case 38:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[6] |= 0x12;
                        // A wide, low body: half width 45 and height 16.
                        sprite[4] = 45;
                        sprite[5] = 16;
                        sprite[9] = 514;
                        this.spriteAnims[index].setGraphics(this.crawlerGfx);
                        this.spriteAnims[index].playLoop(sprite[7] > 0 ? "lcr" : "lcl");
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        // Uses getCounter rather than the low byte of sprite[9] to decide whether
                        // it can fall.
                        if (getCounter(sprite) > 0 && !isStandingOnSolid(sprite)) {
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
                            // 4 px per tick.
                            sprite[2] += sprite[7] << 2;
                            int towardsPlayer = sprite[2] > this.playerX ? -1 : 1;
                            boolean blocked = canMoveForward(sprite);
                            // Flag 0x100 counts as blocked only when it faces the player.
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
                            // Outside gameState 4, it hurts the player in an 8 × 8 box just past
                            // its front edge, level with the top of its body. Facing right the box
                            // starts at x + half width; facing left it ends at x - half width.
                            if (this.gameState != 4) {
                                if (sprite[7] > 0) {
                                    hurtPlayerInRect(sprite[2] + sprite[4], sprite[3] - sprite[5], 8, 8);
                                } else {
                                    hurtPlayerInRect(sprite[2] - (sprite[4] + 8), sprite[3] - sprite[5], 8, 8);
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
                        // Post-decrement: a timer of 30 gives 30 push-back ticks, and the state
                        // ends on the 31st call.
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
                            startAttack(sprite);
                            GameEngine.score += 100;
                            GameEngine.hudDirty |= 4;
                            int debrisHeight = sprite[5] - 10;
                            // Four debris effects spread over the body width, 5 px plus up to
                            // height - 10 px above the feet. Each has fourth argument -196608 ×
                            // facing, and 196608 is 3 << 16, so they are thrown backwards.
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
            case 40:
                switch (event) {
                    case 0:
                        sprite[6] |= 0x1a;
                        this.spriteAnims[index].setGraphics(GameScreen.resources);
                        this.spriteAnims[index].playOnce("bara1");
                        sprite[4] = 8;
                        sprite[5] = 24;
                        sprite[9] = 514;
                        sprite[2] += 8;
                        sprite[3] += 16;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    // Hit: plays bara2 and sets state 3, which this type does not handle, so the
                    // crate just waits.
                    case 15:
                        this.spriteAnims[index].playOnce("bara2");
                        sprite[8] = 3;
                        return;
                    case 17:
                        {
                            short x = sprite[2];
                            int y = sprite[3] - 6;
                            // Four debris effects, 15 to 18, in a 2 × 2 grid: 8 px apart across
                            // and 12 px apart up.
                            spawnEffect(x, y - 12, 15, 0, 0);
                            spawnEffect(x + 8, y - 12, 16, 0, 0);
                            spawnEffect(x, y, 17, 0, 0);
                            spawnEffect(x + 8, y, 18, 0, 0);
                            sprite[6] |= 4;
                            sprite[6] &= ~2;
                            // Eight spinning pickups, each going left or right at random. The last
                            // argument is 4 about one time in ten (randomInt(100) < 10), otherwise
                            // 3.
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
                        this.spriteAnims[index].setGraphics(this.helicopterGfx);
                        this.spriteAnims[index].playLoop("chop");
                        // Starts the boss fight only if it has not been announced already.
                        if (!this.bossAnnounced) {
                            startBossFight((byte) 6);
                        }
                        // sprite[7] stays -1, because no state of this type changes it.
                        sprite[7] = -1;
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            this.spriteAnims[index].playLoop("chop");
                            // Holds 40 to 100 px above the player and 100 to 120 px to the
                            // player's right.
                            int distanceX = sprite[2] - this.playerX;
                            int distanceY;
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
                        sprite[8] = 16;
                        // The hit timer lives in sprite[12] here. sprite[11] holds the fire timer
                        // and is cleared, so the helicopter fires as soon as it recovers.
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
                            startAttack(sprite);
                            updateBouncing(sprite);
                            GameEngine.score += 1000;
                            GameEngine.hudDirty |= 4;
                            short height = sprite[5];
                            spawnEffect(sprite[2], sprite[3] - height, 1, 0, 0);
                            // Not released here. sprite[10] = -10 is the starting speed for case
                            // 18, which adds 1 per tick, so from -10 it climbs 9+8+...+1 = 45 px
                            // before dropping.
                            sprite[10] = -10;
                            return;
                        }
                    case 18:
                        {
                            sprite[10]++;
                            sprite[3] += sprite[10];
                            sprite[2] -= sprite[7] << 1;
                            short height = sprite[5];
                            spawnEffect(sprite[2], sprite[3] - height, 19, 0, 0);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 42:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 15;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 5140;
                        sprite[6] |= 0x5a;
                        this.spriteAnims[index].setGraphics(this.bruteGfx);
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
                            if (shouldChasePlayer(sprite, 30)) {
                                sprite[11] = 0;
                                sprite[8] = 5;
                                // The wind-up timer is 0, so state 5 attacks on its first call.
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
                            boolean blocked = canMoveForward(sprite);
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
                            hitsWallAhead(sprite, 30, -20);
                            if (attack == 0) {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gpr" : "gpl");
                            } else {
                                this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gkr" : "gkl");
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
                        if (isStandingOnSolid(sprite) && !canMoveForward(sprite)) {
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
                        this.spriteAnims[index].playOnce(sprite[7] > 0 ? "gdr" : "gdl");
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
                        startAttack(sprite);
                        updateBouncing(sprite);
                        drawParticles(sprite, 25);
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
            case 43:
                switch (event) {
                    case 0:
                        sprite[2] += 8;
                        sprite[3] += 16;
                        sprite[4] = 10;
                        sprite[5] = 40;
                        sprite[9] = 5140;
                        this.spriteAnims[index].setGraphics(this.springBoxGfx);
                        this.spriteAnims[index].playLoop("wind");
                        return;
                    case 1:
                        this.spriteAnims[index].update();
                        return;
                    case 3:
                        {
                            int distanceX = sprite[2] - this.playerX;
                            int distanceY = sprite[3] - this.playerY;
                            // Springs when the player is within 100 px across and y - playerY is
                            // between -50 and 80, both exclusive.
                            if (Math.abs(distanceX) < 100 && distanceY < 80 && distanceY > -50) {
                                this.spriteAnims[index].playOnce("boing");
                                sprite[8] = 5;
                                return;
                            }
                            break;
                        }
                    case 5:
                        if (this.spriteAnims[index].isFinished()) {
                            this.spriteAnims[index].playOnce("open");
                            int distanceX;
                            int throwX;
                            if ((distanceX = this.playerX - sprite[2]) < 0) {
                                throwX = Math.min(distanceX, -80);
                            } else {
                                throwX = Math.max(distanceX, 80);
                            }
                            // Same throw rule as type 14 (at least 80 in size, towards the
                            // player), but launched from 24 px up with -15.
                            spawnBomb(sprite[2], sprite[3] - 24, throwX, -15, 15);
                            // There is no case 18 here, so the box stays open and does nothing
                            // more.
                            sprite[8] = 18;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 44:
            case 47:
                switch (event) {
                    case 0:
                        sprite[6] |= 0x44;
                        return;
                    case 1:
                        // active beam: flicker and hurt the player when the beam crosses them
                        if ((sprite[6] & 0x200) != 0) {
                            // While active, sprite[9] gets 127 + randomInt(128) each tick and
                            // sprite[11] counts the active ticks.
                            sprite[9] = (short) (GameScreen.randomInt(128) + 127);
                            sprite[11]++;
                            // The player box runs from x - half width to x + half width and from y
                            // - height down to y, so playerY is the foot.
                            if (GameScreen.lineIntersectsRect(sprite[2], sprite[3], sprite[12], sprite[13],
                                    this.playerX - this.playerHalfWidth, this.playerY - this.playerHeight,
                                    this.playerHalfWidth << 1, this.playerHeight)) {
                                // 393216 is 6 << 16, so the damage is 6 × damageScale in 16.16.
                                damagePlayer(this.damageScale * 393216, (byte) -8);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 45:
                {
                    // Read before the switch from the current sprite[13]. Event 0 does not use it,
                    // because sprite[13] only gets the holder's index there.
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
                                // The holder (type 46) keeps the two type-47 beam slots in its
                                // [12] and [13], and later states reach the beams only through it.
                                sprite[13] = (short) spawnEntity(46);
                                short[] holder;
                                (holder = this.sprites[sprite[13]])[12] = (short) spawnEntity(47);
                                holder[13] = (short) spawnEntity(47);
                                this.spriteAnims[index].setGraphics(this.bossGfx);
                                this.spriteAnims[index].playLoop("laugh");
                                startBossFight((byte) 8);
                                return;
                            }
                        case 1:
                            this.spriteAnims[index].update();
                            return;
                        case 3:
                            {
                                steerToward(sprite, 3);
                                int facing;
                                // If the player is on the other side, it first plays a one-shot
                                // turn animation in state 4 before doing anything else.
                                if ((facing = this.playerX > sprite[2] ? 1 : -1) != sprite[7]) {
                                    if (facing > 0) {
                                        this.spriteAnims[index].playOnce("trnrr");
                                    } else {
                                        this.spriteAnims[index].playOnce("trnrl");
                                    }
                                    sprite[7] = (short) facing;
                                    sprite[8] = 4;
                                    return;
                                }
                                // When the timer runs out: one chance in two for the eye beams
                                // (state 8), otherwise a volley (state 5).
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
                        // No break: the volley starts in state 6 on the same call.
                        case 5:
                            this.spriteAnims[index].playLoop(sprite[7] > 0 ? "firer" : "firel");
                            sprite[8] = 6;
                        case 6:
                            steerToward(sprite, 1);
                            // The counter normally enters at 0, because the timer ran down to it.
                            // A shot leaves on every multiple of 8, and that call returns before
                            // the >= 16 test. So shots go out at 8 and 16, and the volley stops at
                            // 17.
                            sprite[11]++;
                            if ((sprite[11] & 7) == 0) {
                                short x = sprite[2];
                                int y = sprite[3] - 22;
                                // Shots move 4 px per tick in the facing direction and 2 px per
                                // tick towards the player's height.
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
                            // State 7 ends both attack kinds, so both beam flags are cleared here.
                            this.sprites[beamHolder[12]][6] &= ~0x200;
                            this.sprites[beamHolder[13]][6] &= ~0x200;
                            sprite[11] = (short) (60 + GameScreen.randomInt(60));
                            sprite[8] = 3;
                            return;
                        // No break: falls into 9 with the beam timer at 100, so both beams appear
                        // on this call.
                        case 8:
                            sprite[8] = 9;
                            sprite[11] = 100;
                        case 9:
                            {
                                steerToward(sprite, 1);
                                short[] holder = this.sprites[sprite[13]];
                                short[] firstBeam = this.sprites[holder[12]];
                                short[] secondBeam = this.sprites[holder[13]];
                                // The eye offsets mirror with the facing: the x offset is
                                // multiplied by sprite[7], and both eyes sit 31 px above the feet.
                                int[][] eyeOffsets = {{4, -31}, {17, -31}};
                                short startX = (short) (sprite[2] + eyeOffsets[0][0] * sprite[7]);
                                short startY = (short) (sprite[3] + eyeOffsets[0][1]);
                                // Beam length follows the type 18 rule: 300 - 2 × timer along the
                                // facing, and 200 px down.
                                int endX = (short) (startX + (300 - (sprite[11] << 1)) * sprite[7]);
                                int endY = (short) (startY + 200);
                                if (castRay(startX, startY, endX, endY, 1, 2, 33)) {
                                    endX = this.rayHitX;
                                    endY = this.rayHitY;
                                    byte tile;
                                    // every other frame the beam destroys breakable tiles it hits
                                    if ((this.frameCounter & 1) == 0 && (tile = this.tileLayers[1][this.rayHitTileY][this.rayHitTileX]) >= 2
                                            && tile <= 27) {
                                        // Effect 29 appears at a random spot inside the cleared 16
                                        // × 16 tile, with last argument 131072 = 2 << 16.
                                        setTile((byte) 1, this.rayHitTileX, this.rayHitTileY, (byte) 0);
                                        int tilePixelX = this.rayHitTileX << 4;
                                        int tilePixelY = this.rayHitTileY << 4;
                                        spawnEffect(tilePixelX + GameScreen.randomInt(16), tilePixelY + GameScreen.randomInt(16), 29, 0, 131072);
                                    }
                                }
                                firstBeam[2] = (short) startX;
                                firstBeam[3] = (short) startY;
                                firstBeam[12] = (short) endX;
                                firstBeam[13] = (short) endY;
                                firstBeam[6] |= 0x200;
                                secondBeam[6] |= 0x200;
                                if ((this.frameCounter & 3) == 0) {
                                    spawnEffect(firstBeam[12], firstBeam[13], 20, 0, 0);
                                }
                                // Only one ray is cast. The second beam shares the clipped end of
                                // the first, and only its start differs.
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
                            sprite[8] = 16;
                            sprite[11] = 30;
                            this.spriteAnims[index].playLoop("laugh");
                            this.sprites[beamHolder[12]][6] &= ~0x200;
                            this.sprites[beamHolder[13]][6] &= ~0x200;
                        case 16:
                            // Post-decrement: a timer of 30 gives 30 ticks of drifting 4 px back
                            // and 4 px up, and the state ends on the 31st call.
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
                            this.bossCount--;
                            GameEngine.score += 1000;
                            GameEngine.hudDirty |= 4;
                            startAttack(sprite);
                            updateBouncing(sprite);
                            drawParticles(sprite, -1);
                            drawParticles(sprite, -1);
                            releaseSlot(sprite);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 46:
                switch (event) {
                    case 0:
                        // The holder carries only flags 0x44 and the two beam slot indices; no
                        // other event does anything.
                        sprite[6] |= 0x44;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
