/*
 * Moves a unit on the 16-pixel tile grid in four directions and keeps it out of solid tiles and
 * out of visible, uncollected entities of kinds 2, 8 and 32. loadData registers the sprite in
 * Army.units. move steps forward by speed, snaps back to the edge of whatever it hit, and when
 * pushed back searches sideways within range for a gap so the unit can slide round corners.
 * findTarget stores the entity it hits in target for move to align against, and hitsWall can also
 * start a script exit when the sprite stands on tile flags 9–26.
 */
import javax.microedition.lcdui.Image;

public final class WalkingSprite extends Sprite {
    private byte slotIndex;
    /**
     * Sideways search distance in pixels used by move; 24 is one and a half tiles.
     */
    private short range = 24;
    private byte baseSpeed = 0;
    /**
     * Last entity found by findTarget; move reads it right after a true result, and a false result
     * leaves the old value.
     */
    private Sprite target;
    public Sprite touchedObject;
    public Sprite touchedTrigger;
    /**
     * Set when the wall or entity check pushed the sprite back; it alone decides whether move runs
     * the sideways search.
     */
    private boolean turning = false;
    /**
     * True only when a wall, not an entity, stopped the latest move; reset at the start of move.
     */
    public boolean atEdge = false;

    public WalkingSprite(Image image, byte[][] regions, byte[][][] cells, byte[][] anims) {
        super(image, regions, cells, anims);
        this.kind = 16;
        this.baseSpeed = 2;
        this.depthOffset = 3;
    }

    @Override
    public final void loadData(byte[] data) {
        this.id = data[2];
        // An id of -2 gives slot 0, -3 gives slot 1, and so on; an index outside Army.units throws
        // on the store below.
        this.slotIndex = (byte) (-data[2] - 2);
        // With baseSpeed 2 the speed is 6, the same as stepV and stepH, so sideways search offsets
        // advance as far as one forward step.
        this.speed = (byte) (4 + this.baseSpeed);
        this.stepV = 6;
        this.stepH = 6;
        this.kind = 16;
        Army.units[this.slotIndex] = this;
    }

    @Override public final void step() {}

    @Override
    public final void update() {
        this.animate();
    }

    /**
     * Scans the first visibleCount indexes of GameScene's visible list, skips collected entities
     * and returns true at the first one of kind 2, 8 or 32 that Sprite.collides with this sprite
     * placed at (px, py), storing it in target.
     */
    private boolean findTarget(int px, int py) {
        GameScene gs = GameScene.getInstance();
        Assets assets = Assets.getInstance();
        int count = gs.visibleCount;
        int i = 0;
        while (i < count) {
            if (!assets.entities[gs.visibleIndex[i]].collected) {
                switch (assets.entities[gs.visibleIndex[i]].kind) {
                    case 2:
                    case 8:
                    case 32:
                        if (Sprite.collides(this, px, py, assets.entities[gs.visibleIndex[i]])) {
                            this.target = assets.entities[gs.visibleIndex[i]];
                            return true;
                        }
                    // A listed kind that does not collide falls through to default, so the scan
                    // goes on to the next entity.
                    default:
                        break;
                }
            }
            i++;
        }
        return false;
    }

    private boolean isBlocked(int px, int py) {
        // The tile test runs first and short-circuits, so findTarget, and with it target, is only
        // touched when no tile blocks.
        return this.hitsWall(px, py) || this.findTarget(px, py);
    }

    /**
     * Turns the box at (px, py) into tile columns and rows with >> 4 (divide by 16, flooring
     * negatives) and checks each covered cell: flags 0 and -2 block outright, 1–8 block unless the
     * box edge on the named side stays inside that cell, and 9–26 start an exit. Example: px 30
     * with bboxLeft 2 and bboxRight 13 covers columns 32>>4 = 2 to 43>>4 = 2.
     */
    private boolean hitsWall(int px, int py) {
        int col0 = px + this.bboxLeft >> 4;
        int col1 = px + this.bboxRight >> 4;
        int row0 = py + this.bboxTop >> 4;
        int row1 = py + this.bboxBottom >> 4;
        // probe is true whenever the tested point is not the sprite's own position.
        boolean probe = px != this.posX || py != this.posY;
        for (int col = col0; col <= col1; ++col) {
            for (int row = row0; row <= row1; ++row) {
                TileMap map = TileMap.getInstance();
                // cells outside the map count as -2 (solid)
                byte tile = col >= 0 && row >= 0 && col < map.mapWidth && row < map.mapHeight ? map.tileFlags[map.mapWidth * row + col] : -2;
                switch (tile) {
                    case 0:
                    case -2: {
                        return true;
                    }
                    case 1: {
                        // Flag 1 lets the box through only if its top edge lies in this row: for
                        // row 3 the top must be at least 48.
                        if (py + this.bboxTop >= row << 4) break;
                        return true;
                    }
                    case 2: {
                        // Flag 2 is the same test on the left edge against col · 16.
                        if (px + this.bboxLeft >= col << 4) break;
                        return true;
                    }
                    case 3: {
                        // Flags 3 and 4 bound the bottom and right edges by the next row or column
                        // boundary, so row 3 needs a bottom of at most 64.
                        if (py + this.bboxBottom <= row + 1 << 4) break;
                        return true;
                    }
                    case 4: {
                        if (px + this.bboxRight <= col + 1 << 4) break;
                        return true;
                    }
                    case 5: {
                        // Flags 5–8 need two edges at once: left and top, left and bottom, bottom
                        // and right, right and top.
                        if (px + this.bboxLeft >= col << 4 && py + this.bboxTop >= row << 4) break;
                        return true;
                    }
                    case 6: {
                        if (px + this.bboxLeft >= col << 4 && py + this.bboxBottom <= row + 1 << 4) break;
                        return true;
                    }
                    case 7: {
                        if (py + this.bboxBottom <= row + 1 << 4 && px + this.bboxRight <= col + 1 << 4) break;
                        return true;
                    }
                    case 8: {
                        if (px + this.bboxRight <= col + 1 << 4 && py + this.bboxTop >= row << 4) break;
                        return true;
                    }
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: 
                    case 13: 
                    case 14: 
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 19: 
                    case 20: 
                    case 21: 
                    case 22: 
                    case 23: 
                    case 24: 
                    case 25: 
                    case 26: {
                        // Only the sprite's own position triggers; a sliding probe elsewhere passes.
                        if (probe) break;
                        // Before the exit fires, the sprite steps back one speed against its
                        // travel: move sends direction 0 by -speed in y, while here it goes
                        // +speed.
                        switch (this.direction) {
                            case 0: {
                                this.moveBy(0, this.speed);
                                break;
                            }
                            case 1: {
                                this.moveBy(0, -this.speed);
                                break;
                            }
                            case 2: {
                                this.moveBy(this.speed, 0);
                                break;
                            }
                            case 3: {
                                this.moveBy(-this.speed, 0);
                            } 
                        }
                        this.setAction(4);
                        MainCanvas.keyState = 0;
                        // Action 4 is set and keyState cleared before the tile value goes to
                        // ScriptRunner.jumpToExit; the loop then keeps checking the other cells.
                        ScriptRunner.getInstance().jumpToExit(tile);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Direction 0 goes up, 1 down, 2 left and 3 right, judging by the sign of each forward moveBy.
     */
    public final void move() {
        this.atEdge = false;
        switch (this.direction) {
            case 0: {
                this.moveBy(0, -this.speed);
                if (this.hitsWall(this.posX, this.posY)) {
                    // Snaps the box top down to the next tile boundary: posY 40 and bboxTop 2 give
                    // (2 + 40 + 16) % 16 = 10, a move of 6, and a top of 48. The +16 keeps % from
                    // going negative for tops down to -16.
                    this.moveBy(0, 16 - (this.bboxTop + this.posY + 16) % 16);
                    this.turning = true;
                    this.atEdge = true;
                }
                // The entity test runs after the wall snap, on the corrected position, and butts
                // this box's top against the target's bottom.
                if (this.findTarget(this.posX, this.posY)) {
                    this.moveBy(0, this.target.posY + this.target.bboxBottom - this.posY - this.bboxTop);
                    this.turning = true;
                }
                break;
            }
            case 1: {
                this.moveBy(0, this.speed);
                if (this.hitsWall(this.posX, this.posY)) {
                    // Pulls the bottom back above the boundary: bottom 53 gives 53 % 16 = 5, a
                    // move of -6, and a bottom of 47, the last pixel of the row above.
                    this.moveBy(0, -(this.posY + this.bboxBottom) % 16 - 1);
                    this.turning = true;
                    this.atEdge = true;
                }
                if (this.findTarget(this.posX, this.posY)) {
                    this.moveBy(0, this.target.posY + this.target.bboxTop - this.posY - this.bboxBottom);
                    this.turning = true;
                }
                break;
            }
            case 2: {
                this.moveBy(-this.speed, 0);
                if (this.hitsWall(this.posX, this.posY)) {
                    // Same snap as direction 0, along x, using bboxLeft.
                    this.moveBy(16 - (this.posX + this.bboxLeft + 16) % 16, 0);
                    this.turning = true;
                    this.atEdge = true;
                }
                if (this.findTarget(this.posX, this.posY)) {
                    this.moveBy(this.target.posX + this.target.bboxRight - this.posX - this.bboxLeft, 0);
                    this.turning = true;
                }
                break;
            }
            case 3: {
                this.moveBy(this.speed, 0);
                if (this.hitsWall(this.posX, this.posY)) {
                    // Same snap as direction 1, along x, using bboxRight.
                    this.moveBy(-(this.posX + this.bboxRight) % 16 - 1, 0);
                    this.turning = true;
                    this.atEdge = true;
                }
                if (this.findTarget(this.posX, this.posY)) {
                    this.moveBy(this.target.posX + this.target.bboxLeft - this.posX - this.bboxRight, 0);
                    this.turning = true;
                }
            }
        }
        int step;
        if (this.turning) {
            // positiveFree tracks the positive offset side and negativeFree the negative side.
            // Each stops being tried once a blocked column or row is met, so
            // sliding never passes through a wall.
            boolean negativeFree = true;
            boolean positiveFree = true;
            switch (this.direction) {
                case 0: {
                    step = 0;
                    // Searches offsets 0, 6, 12, 18 and 23 for range 24 and stepV 6, trying the
                    // positive side and then the negative side at each offset.
                    while (step < this.range) {
                        if (positiveFree) {
                            // A side passes at an offset when the spot beside the sprite is free
                            // and the spot one speed further forward is free too. The sprite then
                            // shifts at most speed pixels that way, so offset 12 with speed 6
                            // moves 6, and the search ends.
                            if (this.isBlocked(this.posX + step, this.posY)) {
                                positiveFree = false;
                            } else if (!this.isBlocked(this.posX + step, this.posY - this.speed)) {
                                this.moveBy((step > this.speed) ? this.speed : step, 0);
                                break;
                            }
                        }
                        if (negativeFree) {
                            if (this.isBlocked(this.posX - step, this.posY)) {
                                negativeFree = false;
                            } else if (!this.isBlocked(this.posX - step, this.posY - this.speed)) {
                                this.moveBy((step > this.speed) ? (-this.speed) : (-step), 0);
                                break;
                            }
                        }
                        // When 18 passes range - stepV - 1 = 17 it is set to 17, so the next += 6
                        // gives 23 = range - 1 and the farthest pixel is still tried. 23 itself
                        // fails step < range - 1, so the loop ends after it.
                        if (step > this.range - this.stepV - 1 && step < this.range - 1) {
                            step = this.range - this.stepV - 1;
                        }
                        step += this.stepV;
                    }
                    break;
                }
                case 1: {
                    // Same search as direction 0, written as a for loop; the clamp runs before the
                    // loop's += stepV, giving the same offsets, with the forward probe one speed
                    // down.
                    for (step = 0; step < this.range; step += this.stepV) {
                        if (positiveFree) {
                            if (this.isBlocked(this.posX + step, this.posY)) {
                                positiveFree = false;
                            } else if (!this.isBlocked(this.posX + step, this.posY + this.speed)) {
                                this.moveBy((step > this.speed) ? this.speed : step, 0);
                                break;
                            }
                        }
                        if (negativeFree) {
                            if (this.isBlocked(this.posX - step, this.posY)) {
                                negativeFree = false;
                            } else if (!this.isBlocked(this.posX - step, this.posY + this.speed)) {
                                this.moveBy((step > this.speed) ? (-this.speed) : (-step), 0);
                                break;
                            }
                        }
                        if (step > this.range - this.stepV - 1 && step < this.range - 1) {
                            step = this.range - this.stepV - 1;
                        }
                    }
                    break;
                }
                case 2: {
                    step = 0;
                    // Left and right search vertical offsets with stepH, probing one speed along x
                    // in the travel direction.
                    while (step < this.range) {
                        if (positiveFree) {
                            if (this.isBlocked(this.posX, this.posY + step)) {
                                positiveFree = false;
                            } else if (!this.isBlocked(this.posX - this.speed, this.posY + step)) {
                                this.moveBy(0, (step > this.speed) ? this.speed : step);
                                break;
                            }
                        }
                        if (negativeFree) {
                            if (this.isBlocked(this.posX, this.posY - step)) {
                                negativeFree = false;
                            } else if (!this.isBlocked(this.posX - this.speed, this.posY - step)) {
                                this.moveBy(0, (step > this.speed) ? (-this.speed) : (-step));
                                break;
                            }
                        }
                        if (step > this.range - this.stepH - 1 && step < this.range - 1) {
                            step = this.range - this.stepH - 1;
                        }
                        step += this.stepH;
                    }
                    break;
                }
                case 3: {
                    step = 0;
                    while (step < this.range) {
                        if (positiveFree) {
                            if (this.isBlocked(this.posX, this.posY + step)) {
                                positiveFree = false;
                            } else if (!this.isBlocked(this.posX + this.speed, this.posY + step)) {
                                this.moveBy(0, (step > this.speed) ? this.speed : step);
                                break;
                            }
                        }
                        if (negativeFree) {
                            if (this.isBlocked(this.posX, this.posY - step)) {
                                negativeFree = false;
                            } else if (!this.isBlocked(this.posX + this.speed, this.posY - step)) {
                                this.moveBy(0, (step > this.speed) ? (-this.speed) : (-step));
                                break;
                            }
                        }
                        if (step > this.range - this.stepH - 1 && step < this.range - 1) {
                            step = this.range - this.stepH - 1;
                        }
                        step += this.stepH;
                    }
                }
            }
            // Cleared so the next move searches only if it is pushed back again.
            this.turning = false;
        }
    }
}
