import javax.microedition.lcdui.Graphics;

// ----------------------------------------------------------------
// EnemyAi
//   - Desired     : 스프라이트 슬롯의 생성, 그리기, 가시 범위 갱신 담당
//   - NOTE        :
//                   타일 - 16 개의 픽셀 사용
//
// ----------------------------------------------------------------
public final class EnemyAi extends GameEngine {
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
        if( ( slotIndex = allocSlot(tileX, tileY) ) < 0 ) {
            return -1;
        }
        short[] slot = super.slots[slotIndex];

        // 초기화 작업
        setTileAt((byte) 3, tileX, tileY, (byte) 0);

        if( type >= 5 && type <= 13 )
        {
            // 플랫폼: 폭과 높이 계산
            slot[0] = (short) type;
            // 97 has bit 0x40 set, so updateVisibility never releases a platform by range unless
            // its slot[8] is 18; the other spawn paths set slot[6] to 1 or 5, which leaves 0x40
            // clear.
            slot[6] = 97;

            // Platform x is the tile's centre column and y its bottom pixel row, so tile (3, 2)
            // gives (56, 47).
            slot[2] = (short) (tileX * 16 + 8);
            slot[3] = (short) ((tileY + 1) * 16 - 1);
            // Half-width in pixels, (type - 3) * 8: type 5 gives 16 (two tiles wide), type 13
            // gives 80 (ten tiles wide).
            slot[4] = (short) (((type - 5 + 2) << 4) >> 1);
            slot[5] = 16;

            // 주변 타일(33 ~ 36)에서 방향 값을 읽는다
            for (int i = 0; i < 4; i++) {
                int t = getTile((byte) 3, tileX + NEIGHBOR_OFFSETS[i][0],
                        tileY + NEIGHBOR_OFFSETS[i][1]);
                // The first neighbour holding 33 to 36 wins, in NEIGHBOR_OFFSETS order. If none
                // does, slot[7] is not written here.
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

            slot[2] = (short) (tileX * 16);         // set X
            slot[3] = (short) (tileY * 16);         // set Y

            // A sprite to the right of pivotX faces -1; one at or left of it faces 1.
            slot[7] = (short) ((slot[2] > super.pivotX) ? -1 : 1);  // set HDir

            slot[8] = 3;                   // set animation
            slot[6] = 1;

            slot[11] = 0;
            slot[12] = 0;
        }

        // The create event runs only after every field is set.
        dispatchEvent(slotIndex, 0);

        return slotIndex;
    }

    // ----------------------------------------------------------------
    // spawnSpin
    //   - Desired     : spin 효과 생성
    //   - Parameters  : x, y - 위치
    //                   dir - 수평 방향 (속도에 곱해짐)
    //                   animId - 슬롯 타입, 3 이면 "spin2" 애니메이션
    // ----------------------------------------------------------------
    private void spawnSpin(int x, int y, int dir, int animId) {
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.slots[idx];
        slot[0] = (short) animId;
        slot[6] = 5;
        slot[2] = (short) x;
        slot[3] = (short) y;
        // The sign of dir sets the direction, and dir 0 gives no horizontal speed.
        slot[7] = (short) (dir * (50 + GameScreen.randomInt(50)));
        slot[10] = (short) (-(8 + GameScreen.randomInt(8)));
        slot[12] = 300;
        slot[8] = 19;

        super.sprites[idx].setResources(GameScreen.resources);
        super.sprites[idx].setAnimation(animId == 3 ? "spin2" : "spin1");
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
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.slots[idx];
        slot[0] = 15;
        slot[6] = 5;
        slot[2] = (short) x;
        slot[3] = (short) y;
        slot[7] = (short) velX;
        slot[10] = (short) velY;
        slot[9] = 0;
        slot[8] = 19;

        super.sprites[idx].setResources(GameScreen.resources);
        super.sprites[idx].setAnimation("bomb");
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
        int idx = allocSlot(0, 0);
        if (idx < 0) return;

        short[] slot = super.slots[idx];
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
    // drawParticles
    //   - Desired     : 특정 방향으로 입자를 생성
    //   - Parameters  : slot - 기준 슬롯
    //                   particleType - 추가 입자 타입, 음수면 생략
    // ----------------------------------------------------------------
    private void drawParticles(short[] slot, int particleType) {
        int size = slot[5];
        int spreadY = size - 10;
        for (int i = 0; i < 4; i++) {
            // Subtracting half of slot[4] spreads particles around slot[2] rather than to its
            // right.
            int px = slot[2] + GameScreen.randomInt(slot[4]) - (slot[4] >> 1);
            int py = slot[3] - GameScreen.randomInt(spreadY) - 5;
            // 196608 is 3 << 16 and 131072 is 2 << 16. Particles move opposite to slot[7].
            spawnParticle(px, py, 13, slot[7] * -196608, 131072);
        }
        if (particleType >= 0) {
            spawnParticle(slot[2], slot[3] - spreadY, particleType, slot[7] * -196608, 131072);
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
        for (int i = 0; i < super.slots.length; i++) {
            short[] slot = super.slots[i];
            // A zero slot[6] marks an unused slot, here and in updateVisibility.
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
                    super.sprites[i].drawFrame(g, slot[2] - super.cameraX, slot[3] - super.cameraY + 1);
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
                    if (slot[2] - slot[4] <= super.viewX + super.viewWidth
                            && slot[2] + slot[4] >= super.viewX
                            && slot[3] + 16 >= super.viewY
                            && slot[3] - slot[5] <= super.viewY + super.viewHeight) {
                        // Full platform width in tiles: half-width 16 gives 32 >> 4 = 2,
                        // half-width 80 gives 10.
                        int tiles = (slot[4] << 1) >> 4;
                        // Left edge in screen space, because slot[2] is the platform centre.
                        int sx = slot[2] - super.cameraX - slot[4];
                        int sy = slot[3] - super.cameraY;
                        // The two end caps are taken out, so type 5 draws no middle cells and type
                        // 13 draws eight.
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
                    super.sprites[i].drawFrame(g, screenX, screenYFrame);

                    // show hp bar
                    byte hp;
                    // The low byte of slot[9] is the current hp and the high byte is the maximum.
                    // A low byte above 127 casts to a negative value, so no bar is drawn.
                    if ((hp = (byte) slot[9]) > 0) {
                        int x = screenX;
                        int y = screenYFrame + super.hudOffset - (slot[5] + 20);
                        // At 4 pixels per point, slot[9] = 0x0503 gives a full width of 20 and a
                        // fill of 12, and x moves left by 10 to centre the bar.
                        int full = (slot[9] >> 8) << 2;
                        int fill = (hp) << 2;
                        x -= full >> 1;

                        // setColor ignores the top byte, so this is white.
                        g.setColor(0xffffffff);
                        g.drawRect(x - 1, y - 1, full + 1, 5);

                        int flash = 0xffffffff;
                        // Lower hp tests a lower bit of flashMask; above 4 hp, any set bit turns
                        // the bar red.
                        if (hp <= 2) flash = (1 << 1);
                        else if (hp <= 3) flash = (1 << 2);
                        else if (hp <= 4) flash = (1 << 3);

                        if ((super.flashMask & flash) == 0) {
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
                    int segmentHeight = GameScreen.resources.frameHeight(65);
                    for (int y = bottom - segmentHeight; y >= slot[3]; y -= segmentHeight) {
                        GameScreen.resources.drawFrame(g, 0, 65, slot[2] - super.cameraX, y - super.cameraY);
                    }
                    int rest;
                    // rest is the top strip that whole segments leave uncovered. With a height of
                    // 50 and segments of 16, whole pieces start at 34, 18 and 2 below the top, and
                    // rest is 2.
                    if ((rest = (bottom - slot[3]) % segmentHeight) > 0) {
                        int segmentWidth = GameScreen.resources.frameWidth(65);
                        GameScreen.resources.drawFramePart(g, 0, slot[2] - super.cameraX, slot[3] - super.cameraY,
                                segmentHeight - rest, segmentWidth, rest);
                    }
                    continue;
                }

                case 44:
                case 47:
                    drawSwordSlash(g, slot);
                    continue;

                default:
                    super.sprites[i].drawFrame(g, slot[2] - super.cameraX, slot[3] - super.cameraY);
                    continue;
            }

            int screenX = slot[2] - super.cameraX;
            int screenY = slot[3] - super.cameraY;

            // check if use direct x,y
            if (slot[8] == 20) {
                // State 20 draws at the raw slot position, without the camera offset.
                super.sprites[i].drawFrame(g, slot[2], slot[3]);
            } else {
                super.sprites[i].drawFrame(g, screenX, screenY);
            }
        }
    }

    // ----------------------------------------------------------------
    // drawSwordSlash
    //   - Desired     : 광선 그리기 (선과 끝부분의 원)
    //   - Parameters  : g - 그리기 대상
    //                   slot - 광선 슬롯
    // ----------------------------------------------------------------
    private void drawSwordSlash( Graphics g,short[] slot )
    {
        // A beam is drawn only while bit 0x200 of slot[6] is set.
        if( (slot[6] & 0x200) == 0 ) {
            return;
        }

        g.setColor(0x00ff00);

        int x0 = slot[2] - super.cameraX;
        int y0 = slot[3] - super.cameraY;
        int x1 = slot[12] - super.cameraX;
        int y1 = slot[13] - super.cameraY;
        // intensity must stay in 0 to 255, or its bits spill into the next colour channel.
        int intensity = slot[9];
        y0 += super.hudOffset;
        y1 += super.hudOffset;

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

        // A steep line is widened sideways and a flat one up and down, so the five-pixel band
        // keeps its thickness.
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

        // The end circles have diameters 9, 7 and 3, or 7, 5 and 1; the offsets keep them
        // concentric.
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
        // tileGridSize[1] is the column count of the tile image, so with 8 columns tile 15 is read
        // from (112, 16).
        int ox = (tileId % super.tileGridSize[1]) << 4;
        int oy = (tileId / super.tileGridSize[1]) << 4;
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
        int viewTileX = super.viewX >> 4;
        int viewTileY = super.viewY >> 4;

        // compute range
        int rangeMinX = Math.max(0, viewTileX - 5 - 1);
        // The range reaches six tiles past the view on each side and is clamped to the map; both
        // ends count as inside.
        int rangeMinY = Math.max(0, viewTileY - 5 - 1);
        int rangeMaxX = Math.min(super.mapWidth, viewTileX + super.viewTilesW + 5 + 1);
        int rangeMaxY = Math.min(super.mapHeight, viewTileY + super.viewTilesH + 5 + 1);

        // for each sprite
        for (int s = 0; s < super.slots.length; s++) {
            short[] slot = super.slots[s];
            if (slot[6] == 0) continue;

            // Only slots with bit 0x40 clear, or in state 18, are checked against the range; all
            // others stay live wherever they are.
            if ((slot[6] & 0x40) == 0 || slot[8] == 18) {
                int px = slot[2];
                int py = slot[3];

                // slot[1] is read as the start tile, with x in the high byte and y in the low
                // byte, so each part is 0 to 255.
                int tilex = (slot[1] >> 8) & 0xff;
                int tiley = slot[1] & 0xff;

                // 시작 타일과 현재 위치가 모두 범위 밖이면 해제
                if( (tilex < rangeMinX || tilex > rangeMaxX
                        || tiley < rangeMinY || tiley > rangeMaxY)
                        && (px < (rangeMinX << 4) || px > (rangeMaxX << 4)
                        || py < (rangeMinY << 4) || py > (rangeMaxY << 4)) )
                {
                    // Event 2 goes out before releaseSlot, so its handler still sees the slot's
                    // fields.
                    dispatchEvent(s, 2);

                    releaseSlot(slot);

                    continue;
                }
            }

            dispatchEvent(s, 1);

            // slot[8] doubles as the event id, so every live slot also gets an event for its own
            // state each frame.
            dispatchEvent(s, slot[8]);

            // Bit 0x100 is cleared only after both events have run.
            slot[6] &= ~0x100;
        }
    }

}
