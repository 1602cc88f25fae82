/*
 * Animates one domino piece on a grid of 10-pixel cells and resolves its contact with every other
 * piece. The static allPieces array, board and canvas are shared by all instances, so pieces refer
 * to each other by slot through index, linkedIndex and partnerIndex. tick starts a piece moving,
 * and advance performs one animation step. That step reads the board under the piece to make it
 * fall, pushes, ticks or stops neighbours it meets, and runs the multi-step carry, turn and flip
 * sequences of types 9 to 13. When a type 5 piece is ticked, the level is marked won unless it has
 * already failed.
 */
package unnamed;

import IxbeTro.JAmain;

public final class Brick extends AnimatedSprite {
    public static SoundPlayer soundPlayer;
    /**
     * Replaced by every constructor call with the list passed in. Pieces compare i with index and
     * also use index as a slot, so a piece's index must equal its position in this array.
     */
    public static Brick[] allPieces;
    public static GameApp canvas;
    public static TileMap board;
    /**
     * True when the piece faces the negative x direction. It selects the reversed frame tables and
     * mirrors x offsets and probe points.
     */
    public boolean flipped;
    /**
     * Set by tick. A piece below type 7 that is neither landed nor finished does nothing in
     * advance.
     */
    public boolean landed = false;
    /**
     * While pushed and on frame 5, advance returns true and leaves the piece untouched.
     */
    public boolean pushed = false;
    public boolean done = false;
    /**
     * A blocked piece fails the level with reason 2 (a broken brick) and stays on frame 0 on every advance call.
     */
    public boolean blocked;
    public boolean merged = false;
    public boolean finished = false;
    public boolean active = false;
    /**
     * When set on a piece of type 7 or more that has not landed, advance shows one still frame
     * once and then clears this flag.
     */
    public boolean waiting = false;
    /**
     * Cleared at the start of every advance call and set again when the cell probed under the
     * piece is empty.
     */
    public boolean unsupported = false;
    /**
     * Set when a push meets a type 2, 4 or 6 piece and this piece has no link. advance then steps
     * the frames back to 0 and reverses the piece.
     */
    private boolean turnPending = false;
    public byte type = -1;
    /**
     * Slot of the piece beside a type 10 or 11 piece that it moves through ROTATE_TABLE. It stays
     * -1 until an advance call finds one.
     */
    private byte partnerIndex = -1;
    /**
     * Slot of the piece coupled with this one, or -1 when there is none.
     */
    private byte linkedIndex = -1;
    /**
     * Fall speed in pixels per advance call. It grows by one on each falling call up to 4 and is
     * reset to 1 on landing.
     */
    private byte stepOffset = 0;
    public byte index;
    /**
     * Last view rectangle passed to advance, reused by updateCamera when it decides whether to
     * move the cursor.
     */
    private short rectX;
    private short rectY;
    private short rectW;
    private short rectH;
    /**
     * Grid cell of the piece. updatePosition turns it into pixels, and walking recomputes it from
     * pixels after a landing.
     */
    public int col;
    public int row;
    /**
     * Time in milliseconds of the first tick of a type 6 piece; -1 means its delay has not
     * started.
     */
    public long timerStart = -1L;
    /**
     * Position within SHIFT_TABLE or ROTATE_TABLE during a carry or a turn. Both tables have 12
     * columns, so each sequence lasts 12 advance calls.
     */
    private byte stepIndex = 0;

    // Per-step offsets (x row, y row) applied to the linked piece while it is carried
    public static final int[][] SHIFT_TABLE = {{0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1},
            {2, 1, -11, -8, -5, -4, -3, -2, -1, -1, -1, 0}};
    // Per-step offsets (x row, y row) applied to the partner piece while it is turned over
    public static final int[][] ROTATE_TABLE = {{2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1},
            {-16, -14, -11, -8, -6, -4, -3, -2, -1, -1, -1, 0}};
    /**
     * Frame sequences passed to setFrames. Each UP/DOWN pair holds the same frames in reverse
     * order, and applyFlip uses the DOWN form for flipped pieces.
     */
    private static final int[] NO_STEPS = {0};
    private static final int[] ROW_STEPS_UP = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] ROW_STEPS_DOWN = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] COL_STEPS_UP = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13};
    private static final int[] COL_STEPS_DOWN = {13, 12, 11, 10, 9, 8, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] WALK_STEPS = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5,
            5, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    private static final int[] DROP_STEPS = {0, 1, 2, 3};
    private static final int[] TURN_STEPS = {0, 1, 2};
    private static final int[] FLIP_STEPS = {0, 1, 1, 1, 2, 3, 0};

    /**
     * Builds a piece of the given type at grid cell (col, row) and picks its frame sequence by
     * type. Types 8, 11 and 13 start flipped with flipMode 2. Type 6 starts with no running timer.
     * Position is computed last because it needs the type, the orientation and the frame size set
     * by the super constructor.
     */
    public Brick(int numFrames, String imagePath, byte type, int col, int row, Brick[] pieceList, GameApp owner) {
        super(imagePath, numFrames, 0, 0);
        canvas = owner;
        // Type 2 gets a single frame, 4 COL_STEPS_UP, 7 and 8 WALK_STEPS, 9 DROP_STEPS, 10 and 11
        // TURN_STEPS, 12 and 13 FLIP_STEPS, and every other type ROW_STEPS_UP.
        if(type == 2) {
            this.setFrames(NO_STEPS);
        } else if(type == 4) {
            this.setFrames(COL_STEPS_UP);
        } else if(type != 7 && type != 8) {
            if(type == 9) {
                this.setFrames(DROP_STEPS);
            } else if(type != 10 && type != 11) {
                if(type != 12 && type != 13) {
                    this.setFrames(ROW_STEPS_UP);
                } else {
                    this.setFrames(FLIP_STEPS);
                }
            } else {
                this.setFrames(TURN_STEPS);
            }
        } else {
            this.setFrames(WALK_STEPS);
        }

        this.col = col;
        this.row = row;
        this.type = type;
        this.visible = true;
        this.linkedIndex = -1;
        this.active = false;
        this.flipped = false;
        this.turnPending = false;
        this.stepOffset = 1;
        this.blocked = false;
        this.landed = false;
        this.pushed = false;
        this.done = false;
        this.flipMode = 0;
        if(type < 7) {
            if(type == 6) {
                this.timerStart = -1L;
            }
        } else {
            if(type == 8) {
                this.flipped = true;
                this.finished = false;
                this.flipMode = 2;
            } else if(type == 11) {
                this.flipped = true;
                this.flipMode = 2;
            } else if(type == 13) {
                this.flipped = true;
                this.flipMode = 2;
            }
        }

        this.updatePosition();
        allPieces = pieceList;
    }

    /**
     * A negative direction flips the piece and turns types 7, 10 and 12 into their flipped
     * counterparts 8, 11 and 13. Zero or a positive direction does the reverse. The pixel position
     * is not recomputed here.
     */
    public final void setDirection(int direction) {
        if(direction < 0) {
            this.flipped = true;
            this.flipMode = 2;
            if(this.type == 7) {
                this.type = 8;
            }

            if(this.type == 10) {
                this.type = 11;
            }

            if(this.type == 12) {
                this.type = 13;
            }
        } else {
            this.flipped = false;
            this.flipMode = 0;
            if(this.type == 8) {
                this.type = 7;
            }

            if(this.type == 11) {
                this.type = 10;
            }

            if(this.type == 13) {
                this.type = 12;
            }
        }

    }

    /**
     * Converts the grid cell to pixels with 10-pixel cells so that the sprite's bottom sits on the
     * cell's lower edge. For example, a type 3 piece of height 20 at col 3, row 5 goes to
     * (3*10+10-6, 5*10-20+10) = (34, 40). Flipped types 8, 11 and 13 subtract the width so the
     * sprite extends left from the cell. Types above 13 keep their current position.
     */
    public final void updatePosition() {
        int cellCol = this.col;
        int cellRow = this.row;
        if(this.type < 7) {
            this.setPosition(cellCol * 10 + 10 - 6, cellRow * 10 - this.height + 10);
        } else if(this.type == 7) {
            this.setPosition(cellCol * 10 + 3, cellRow * 10 - this.height + 2 + 10);
        } else if(this.type == 8) {
            this.setPosition(cellCol * 10 - this.width + 10 + 3, cellRow * 10 - this.height + 2 + 10);
        } else if(this.type == 9) {
            this.setPosition(cellCol * 10, cellRow * 10 - this.height + 10);
        } else if(this.type == 10) {
            this.setPosition(cellCol * 10 + 3, cellRow * 10 - this.height + 10);
        } else if(this.type == 11) {
            this.setPosition(cellCol * 10 - this.width + 10 + 3, cellRow * 10 - this.height + 10);
        } else if(this.type == 12) {
            this.setPosition(cellCol * 10 + 3, cellRow * 10 - this.height + 10);
        } else if(this.type == 13) {
            this.setPosition(cellCol * 10 - this.width + 10, cellRow * 10 - this.height + 10);
        }

    }

    /**
     * Type 4 uses the column sequences and all other types the row sequences, reversed when
     * flipped. The frame is reset to 0 so the new order starts at its first entry.
     */
    private void applyFlip(boolean flip) {
        this.flipped = flip;
        if(this.flipped) {
            if(this.type == 4) {
                this.setFrames(COL_STEPS_DOWN);
            } else {
                this.setFrames(ROW_STEPS_DOWN);
            }
        } else if(this.type == 4) {
            this.setFrames(COL_STEPS_UP);
        } else {
            this.setFrames(ROW_STEPS_UP);
        }

        this.frame = 0;
    }

    /**
     * Only newBoard is stored. It is the board that boardValueAt and dropDistance read for every
     * piece.
     */
    public static void setBoard(TileMap unused, TileMap newBoard) {
        board = newBoard;
    }

    // Returns the board cell under the given pixel position; leaving the board finishes the piece
    private int boardValueAt(int pixelX, int pixelY) {
        // Any exception from the division or from getTile is treated as leaving the board. The
        // piece is hidden and finished, and -1 is returned, which callers treat as a non-empty
        // cell.
        try {
            int cellCol = pixelX / board.tileWidth;
            int cellRow = pixelY / board.tileHeight;
            return board.getTile(cellCol, cellRow);
        } catch (Exception e) {
            this.visible = false;
            this.finished = true;
            return -1;
        }
    }

    // Moves "other" into the draw-list slot of "piece" when "other" lies below it
    private static void moveBefore(Sprite piece, Sprite other) {
        SpriteLayer layers = GameApp.spriteList;
        // The scan runs from the end of the list. If other is met before piece, the method returns
        // without changes, so other is moved only when it has the lower slot. For example, with
        // piece at 3 and other at 1, removing other shifts piece to 2, and inserting at 3 puts
        // other right after it.
        int pieceSlot = -1;
        int otherSlot = -1;
        for(int i = layers.size() - 1; i >= 0; --i) {
            if(layers.get(i).equals(piece)) {
                if(otherSlot != -1) {
                    return;
                }
                pieceSlot = i;
            } else if(layers.get(i).equals(other)) {
                otherSlot = i;
            }

            if(pieceSlot != -1 && otherSlot != -1) {
                break;
            }
        }

        if(pieceSlot != -1 && otherSlot != -1) {
            layers.remove(other);
            layers.insert(other, pieceSlot);
        }
    }

    /**
     * Unless GameApp.cameraLocked is set, it sets the cursor cell to this piece's pixel position
     * divided by 10. Without force, this happens only when the piece leaves an inner part of the
     * last view. That part is inset 20 pixels on each side, with its width further reduced by 6
     * and its height by the piece height.
     */
    private void updateCamera(boolean force) {
        if(!GameApp.cameraLocked) {
            if(!force) {
                if(TextRenderer.rectsIntersect(this.x, this.y, this.width, this.height, this.rectX + 20, this.rectY + 20, this.rectW - 20 - 20 - 6, this.rectH - 20 - 20 - this.height)) {
                    return;
                }
            }

            GameApp.cursorX = this.x / 10;
            GameApp.cursorY = this.y / 10;
        }

    }

    /**
     * Starts this piece. A type 2 piece only turns blocked on frame 1. Any other piece is marked
     * landed, gets the frame order for the direction given by flip, and leaves the waiting state.
     */
    public final void tick(boolean flip) {
        if(this.type == 2) {
            this.setFrames(new int[]{1});
            this.blocked = true;
        } else {
            // The timer is set only on the first tick, so later ticks do not restart the delay of
            // a type 6 piece.
            if(this.type == 6 && this.timerStart == -1L) {
                this.timerStart = System.currentTimeMillis();
            }

            this.landed = true;
            // The two shifts keep the anchor when the orientation changes. A flipped piece first
            // moves right by width-6 to the unflipped anchor, and moves back left by the same
            // amount if the new orientation is flipped.
            if(this.flipped) {
                this.move(this.width - 6, 0);
            }

            this.applyFlip(flip);
            if(flip) {
                this.move(-(this.width - 6), 0);
            }

            this.waiting = false;
            if(this.type < 7) {
                this.updateCamera(false);
            }

            // A type 5 piece checks whether any other piece is still pending: not landed, not
            // done, a landed type 6 with a running timer, or an unpushed type 3. Type 2 pieces,
            // the linked piece, finished pieces and pieces with unsupported set are skipped. One
            // pending piece fails the level with reason 1, and in every case won is set unless failed
            // is.
            if(this.type == 5) {
                for(int i = 0; i < allPieces.length; ++i) {
                    if(i != this.index && this.linkedIndex != allPieces[i].index && !allPieces[i].finished && !allPieces[i].unsupported && (!allPieces[i].landed && allPieces[i].type < 7 || !allPieces[i].done && allPieces[i].type > 6 || allPieces[i].type == 6 && allPieces[i].landed && allPieces[i].timerStart != -1L || allPieces[i].type == 3 && !allPieces[i].pushed) && allPieces[i].type != 2) {
                        GameApp.failLevel(1);
                        break;
                    }
                }

                if(!GameApp.failed) {
                    GameApp.won = true;
                }

            }
        }
    }

    /**
     * Returns how many rows this piece would fall from startRow before a non-empty board cell, or
     * -1 when it cannot be placed. Types 10 and above span 2 columns, types 7 and 8 span 3, and
     * the rest span 1, stepping by step from startCol. All spanned columns must fall the same
     * distance, so falls of {2, 2} give 2 and {2, 1} give -1.
     */
    public final byte dropDistance(int startCol, int startRow, int step) {
        int[] falls = new int[]{0, 0, 0};
        int cells = 1;
        if(this.type > 9) {
            cells = 2;
        } else if(this.type == 7 || this.type == 8) {
            cells = 3;
        }

        // Any exception from getTile while probing downward ends the method with -1.
        try {
            for(int c = 0; c < cells; ++c) {
                while(board.getTile(startCol + c * step, startRow + 1 + falls[c]) == 0) {
                    ++falls[c];
                }
            }
        } catch (Exception e) {
            return -1;
        }

        int fall;
        if(cells == 1) {
            fall = falls[0];
        } else if(cells == 2 && falls[0] == falls[1]) {
            fall = falls[0];
        } else {
            if(cells != 3 || falls[0] != falls[1] || falls[1] != falls[2]) {
                return -1;
            }

            fall = falls[0];
        }

        if(fall != 0) {
            startRow += fall;
        }

        // The landing row is checked against every other piece on it, each spanning its own cells
        // in its own direction. Any shared column returns -1. The only allowed overlap is the
        // middle column (index 1) of a type 10 or 11 piece sharing a column with a piece below
        // type 7 other than type 2, whichever of the two pieces is this one.
        for(int i = 0; i < allPieces.length; ++i) {
            if(i != this.index && allPieces[i].row == startRow) {
                int direction = allPieces[i].flipped ? -1 : 1;
                int otherCells = 1;
                if(allPieces[i].type > 9) {
                    otherCells = 2;
                } else if(allPieces[i].type == 7 || allPieces[i].type == 8) {
                    otherCells = 3;
                }

                for(int c = 0; c < cells; ++c) {
                    for(int oc = 0; oc < otherCells; ++oc) {
                        if((startCol + c * step != allPieces[i].col + oc * direction || (allPieces[i].type >= 7 || allPieces[i].type == 2
                                || this.type != 10 && this.type != 11 || c != 1)
                                && (this.type >= 7 || this.type == 2 || allPieces[i].type != 10 && allPieces[i].type != 11 || oc != 1))
                                && startCol + c * step == allPieces[i].col + oc * direction) {
                            return -1;
                        }
                    }
                }
            }
        }

        return (byte)fall;
    }

    // Advances this piece by one animation step; returns true only while it rests pushed or active
    public final boolean advance(int viewX, int viewY, int viewW, int viewH, long delayFactor, long delayDivisor) {
        // The view rectangle is kept for updateCamera. unsupported is cleared here and is set again
        // only by the empty-cell probes below.
        this.rectX = (short)viewX;
        this.rectY = (short)viewY;
        this.rectW = (short)viewW;
        this.rectH = (short)viewH;
        this.unsupported = false;
        if(!TextRenderer.rectsIntersect(this.x, this.y, this.width, this.height, this.rectX, this.rectY, viewW, viewH)) {
            this.visible = false;
        } else {
            this.visible = true;
        }

        // A piece held pushed on frame 5, or an active piece, does nothing else. If a single still
        // frame was set earlier, its full sequence is restored first.
        if(this.pushed && this.frame == 5 || this.active) {
            if(this.frameCount() == 1) {
                if(this.type != 7 && this.type != 8) {
                    if(this.type == 9) {
                        this.setFrames(DROP_STEPS);
                    } else if(this.type != 10 && this.type != 11) {
                        if(this.type == 12 || this.type == 13) {
                            this.setFrames(FLIP_STEPS);
                        }
                    } else {
                        this.setFrames(TURN_STEPS);
                    }
                } else {
                    this.setFrames(WALK_STEPS);
                }
            }

            return true;
        }

        if(this.blocked) {
            GameApp.failLevel(2);
            this.frame = 0;
            return false;
        }

        // For a piece that has not been ticked, types below 7 just wait. Larger waiting types show
        // one still frame: 7 for types 7 and 8, 4 for 9, 12 and 13, and 3 for 10 and 11. A later
        // call sees frameCount 1 and restores the full sequence.
        if(!this.finished && !this.landed) {
            if(this.type < 7) {
                return false;
            }

            if(this.waiting) {
                if(this.type != 7 && this.type != 8) {
                    if(this.type != 9 && this.type != 12 && this.type != 13) {
                        if(this.type == 10 || this.type == 11) {
                            this.setFrames(new int[]{3});
                            this.waiting = false;
                        }
                    } else {
                        this.setFrames(new int[]{4});
                        this.waiting = false;
                    }
                } else {
                    this.setFrames(new int[]{7});
                    this.waiting = false;
                }
            } else if(this.frameCount() == 1) {
                if(this.type != 7 && this.type != 8) {
                    if(this.type == 9) {
                        this.setFrames(DROP_STEPS);
                    } else if(this.type != 10 && this.type != 11) {
                        if(this.type == 12 || this.type == 13) {
                            this.setFrames(FLIP_STEPS);
                        }
                    } else {
                        this.setFrames(TURN_STEPS);
                    }
                } else {
                    this.setFrames(WALK_STEPS);
                }
            }

            return false;
        }

        // The remaining code branches by type. Type 9 and types below 7 are handled first, then 7
        // and 8, then 10 and 11, and last 12 and 13.
        if(this.type != 12 && this.type != 13) {
            if(this.type != 10 && this.type != 11) {
                // Type 9 carries its linked piece, so linkedIndex must already be set. For 12
                // calls it moves that piece by SHIFT_TABLE offsets, with x mirrored when the
                // carried piece is flipped, and advances its frame while that frame is between 1
                // and 11. Summed, the carry moves the piece 20 pixels along x and -33 along y.
                // Afterwards this piece returns to not landed and the carried piece is marked
                // landed.
                if(this.type == 9) {
                    if(this.frame < this.frameCount() - 1) {
                        this.nextFrame();
                    }

                    if(this.stepIndex < SHIFT_TABLE[0].length) {
                        int direction = 1;
                        if(allPieces[this.linkedIndex].flipped) {
                            direction = -1;
                        }

                        if(allPieces[this.linkedIndex].frame != 0 && allPieces[this.linkedIndex].frame < 12) {
                            allPieces[this.linkedIndex].nextFrame();
                        }

                        allPieces[this.linkedIndex].move(SHIFT_TABLE[0][this.stepIndex] * direction, SHIFT_TABLE[1][this.stepIndex]);
                        allPieces[this.linkedIndex].updateCamera(true);
                        ++this.stepIndex;
                    } else {
                        this.landed = false;
                        allPieces[this.linkedIndex].landed = true;
                        this.stepIndex = 0;
                        this.frame = 0;
                    }

                    return false;
                }

                if(this.type != 7 && this.type != 8) {
                    // The probe point is the piece's bottom edge at its leading side, 6 pixels in
                    // when flipped. From frame 6 it moves to the far side: width-3 to the right
                    // when unflipped, back to x when flipped. Past frame 6 the pushed flag of the
                    // linked piece is cleared and the link dropped.
                    int probeX = this.x;
                    int probeY = this.y + this.height;
                    if(this.flipped) {
                        probeX += 6;
                    }

                    if(this.frame >= 6) {
                        if(!this.flipped) {
                            probeX += this.width - 3;
                        } else {
                            probeX -= 6;
                        }

                        if(this.frame > 6 && this.linkedIndex != -1) {
                            allPieces[this.linkedIndex].pushed = false;
                            this.linkedIndex = -1;
                        }
                    }

                    int ground;
                    // An empty cell (0) makes the piece fall by stepOffset pixels, which grows 1,
                    // 2, 3, 4, 4 on successive calls. The cell is then read again at the new
                    // depth, and the camera is made to follow.
                    if((ground = this.boardValueAt(probeX, probeY)) == 0) {
                        this.move(0, this.stepOffset);
                        probeY += this.stepOffset;
                        ground = this.boardValueAt(probeX, probeY);
                        this.updateCamera(true);
                        ++this.stepOffset;
                        if(this.stepOffset > 4) {
                            this.stepOffset = 4;
                        }
                    }

                    // On a solid cell before frame 6, the piece moves up by the probe's remainder
                    // mod 10 and its cell is recomputed. For example, probeY 57 lifts it 7 pixels,
                    // so its bottom is at 50 and its row becomes (50-10)/10 = 4.
                    if(ground != 0 && this.frame < 6) {
                        this.stepOffset = 1;
                        this.move(0, -(probeY % 10));
                        this.col = this.x / 10;
                        this.row = (this.y + this.height - 10) / 10;
                    }

                    if(ground == 0) {
                        this.unsupported = true;
                    }

                    // A started type 6 piece holds for delayFactor*3000/delayDivisor ms; a factor
                    // of 2 and a divisor of 3 give 2000 ms. Once the delay passes, the timer
                    // resets and the linked piece's merged flag is cleared.
                    if(this.type == 6 && this.timerStart != -1L && System.currentTimeMillis() - this.timerStart < delayFactor * 3000L / delayDivisor) {
                        return false;
                    }

                    if(this.type == 6) {
                        if(this.linkedIndex != -1) {
                            allPieces[this.linkedIndex].merged = false;
                        }

                        this.timerStart = -1L;
                    }

                    // A piece over an empty cell, on frame 0 or past frame 6, looks for a piece
                    // within one piece height vertically whose near edge is less than 6 pixels
                    // from its own front edge.
                    if(ground == 0 && this.type < 7 && (this.frame == 0 || this.frame > 6)) {
                        int frontX = this.x;
                        if(!this.flipped && this.frame > 6) {
                            frontX += this.width - 6;
                        } else if(this.flipped && this.frame == 0) {
                            frontX += this.width - 6;
                        }

                        for(int i = 0; i < allPieces.length; ++i) {
                            if(i != this.index && !allPieces[i].finished && Math.abs(this.y - allPieces[i].y) <= this.height) {
                                int otherX = allPieces[i].x;
                                if(allPieces[i].flipped && allPieces[i].type < 7) {
                                    otherX += allPieces[i].width - 6;
                                }

                                if(Math.abs(frontX - otherX) < 6) {
                                    // On meeting a type 4 piece, this piece takes type 4 with the
                                    // image and frame width at slot 3 of GameApp.brickNames and
                                    // spriteFrames. The two pieces link to each other, this piece
                                    // moves onto the other's position, and the other is ticked in
                                    // the opposite direction.
                                    if(allPieces[i].type == 4) {
                                        this.type = allPieces[i].type;
                                        this.linkedIndex = allPieces[i].index;
                                        allPieces[i].linkedIndex = this.index;
                                        int numFrames = GameApp.spriteFrames[this.type - 1];
                                        String brickName = GameApp.brickNames[this.type - 1];
                                        this.loadImage(JAmain.GFX + brickName + ".png", numFrames, 0, 0);
                                        this.applyFlip(this.flipped);
                                        if(this.flipped) {
                                            this.setPosition(allPieces[i].x - (this.width - 6), allPieces[i].y);
                                        } else {
                                            this.setPosition(allPieces[i].x, allPieces[i].y);
                                        }

                                        allPieces[i].tick(!this.flipped);
                                        break;
                                    }

                                    // On meeting another piece below type 7 that has not landed
                                    // (type 3 ignores landed), both pieces are ticked, blocked and
                                    // held on frame 13, or on frame 1 for type 2. This piece is
                                    // placed beside the other on that piece's row.
                                    if(allPieces[i].type < 7) {
                                        if(allPieces[i].landed && this.type != 3) {
                                            break;
                                        }

                                        int[] frames = new int[]{13};
                                        if(allPieces[i].type == 2) {
                                            frames[0] = 1;
                                        }

                                        allPieces[i].tick(false);
                                        allPieces[i].blocked = true;
                                        allPieces[i].setFrames(frames);
                                        this.setPosition(this.x + this.width - 10, allPieces[i].row * 10 + 10 - this.height);
                                        this.tick(true);
                                        this.blocked = true;
                                        frames[0] = 13;
                                        if(this.type == 2) {
                                            frames[0] = 1;
                                        }

                                        this.setFrames(frames);
                                        return false;
                                    }

                                    // Types 9 and 10 catch this piece. They are marked landed and
                                    // done, and this piece is set on top of them and un-landed so
                                    // it stops walking. The link back to it is what a type 9 carry
                                    // later moves.
                                    if(allPieces[i].type == 9) {
                                        allPieces[i].landed = true;
                                        allPieces[i].done = true;
                                        this.setPosition(this.x, allPieces[i].y - this.height + allPieces[i].height / 4);
                                        this.landed = false;
                                    } else if(allPieces[i].type == 10) {
                                        allPieces[i].landed = true;
                                        allPieces[i].done = true;
                                        this.setPosition(this.x, allPieces[i].row * 10 + 10 - this.height);
                                        this.landed = false;
                                    }

                                    allPieces[i].linkedIndex = this.index;
                                    this.stepOffset = 1;
                                    break;
                                }

                                // A type 11 piece is matched by grid column instead of by pixel
                                // distance.
                                if(frontX / 10 == allPieces[i].col && allPieces[i].type == 11) {
                                    allPieces[i].landed = true;
                                    allPieces[i].done = true;
                                    allPieces[i].linkedIndex = this.index;
                                    this.setPosition(this.x, allPieces[i].row * 10 + 10 - this.height);
                                    this.landed = false;
                                    this.stepOffset = 1;
                                    break;
                                }
                            }
                        }
                    }

                    // On frame 2, and on frame 5 for type 3, the cell in front of the piece at its
                    // base row is checked for a piece that can react. That piece must be unlanded,
                    // a landed type 6 with a running timer, or, on frame 5, landed with no timer
                    // and without unsupported set.
                    if(this.frame == 2 || this.frame == 5 && this.type == 3) {
                        int frontCol = (this.x + 6 + 3) / 10;
                        if(this.flipped) {
                            frontCol = this.x / 10;
                        }

                        int baseRow = (this.y + this.height - 10) / 10;

                        for(int i = 0; i < allPieces.length; ++i) {
                            if(i != this.index && (!allPieces[i].landed || allPieces[i].landed && (allPieces[i].timerStart != -1L || allPieces[i].timerStart == -1L && !allPieces[i].unsupported && this.frame == 5)) && !allPieces[i].finished && frontCol == allPieces[i].col && baseRow == allPieces[i].row) {
                                moveBefore(this, allPieces[i]);
                                // On frame 5 contact only marks this piece pushed, which the check
                                // at the top of advance then holds.
                                if(this.frame == 5) {
                                    this.pushed = true;
                                    break;
                                }

                                // Types 9 to 11, and types 7 and 8 already at frame 16 or later,
                                // end the search with no effect.
                                if(allPieces[i].type > 8 && allPieces[i].type < 12 || (allPieces[i].type == 7 || allPieces[i].type == 8) && allPieces[i].frame >= 16) {
                                    break;
                                }

                                // Types 2, 4 and 6 stop this piece. Types 4 and 6 are ticked in
                                // this piece's direction, but type 2 is not. Then this piece stays
                                // pushed and merged if it has a link, or sets turnPending to step
                                // back and turn. Any other type up to 6 that is not 1, 3 or 5 ends
                                // the search.
                                if(allPieces[i].type != 1 && allPieces[i].type != 3 && allPieces[i].type != 5 && allPieces[i].type <= 6) {
                                    if(allPieces[i].type != 2 && allPieces[i].type != 4 && allPieces[i].type != 6) {
                                        break;
                                    }

                                    if(allPieces[i].type != 2) {
                                        if(this.type != 3 && this.linkedIndex != -1) {
                                            allPieces[i].linkedIndex = this.index;
                                        }

                                        allPieces[i].tick(this.flipped);
                                    }

                                    if(this.linkedIndex != -1) {
                                        this.pushed = true;
                                        this.merged = true;
                                        break;
                                    }

                                    this.turnPending = true;
                                    break;
                                }

                                // Types 1, 3 and 5 link back to this piece and are ticked in its
                                // direction. The larger types that reach here, 7 and 8 below frame
                                // 16 and 12 and 13, are marked landed and done, and this piece is
                                // marked merged.
                                this.pushed = true;
                                allPieces[i].linkedIndex = this.index;
                                if(allPieces[i].type < 7) {
                                    this.merged = false;
                                    allPieces[i].tick(this.flipped);
                                    break;
                                }

                                allPieces[i].landed = true;
                                allPieces[i].done = true;
                                this.merged = true;
                                break;
                            }
                        }
                    }

                    // The piece keeps its current frame when held by a push, on frame 6 over a
                    // solid cell (except type 3), as a finished type 3, or at rest on frame 0 over
                    // an empty cell.
                    if(this.pushed && this.frame == 5 || this.pushed && this.merged && this.frame == 2 || this.frame == 6 && ground != 0 && this.type != 3 || this.type == 3 && this.finished || ground == 0 && this.frame == 0) {
                        return false;
                    }

                    // On the last frame the sprite moves forward by width-4 pixels (width-6+2)
                    // before nextFrame, so each cycle advances it along the row. A type 3 piece
                    // also pulls the camera along.
                    if(!this.turnPending) {
                        if(this.frame >= this.frameCount() - 1) {
                            if(!this.flipped) {
                                this.move(this.width - 6 + 2, 0);
                            } else {
                                this.move(-(this.width - 6 + 2), 0);
                            }

                            if(this.type == 3) {
                                this.updateCamera(true);
                            }
                        }

                        this.nextFrame();
                    } else if(this.frame == 0) {
                        if(!this.flipped) {
                            this.move(-(this.width - 6), 0);
                        } else {
                            this.move(this.width - 6, 0);
                        }

                        this.applyFlip(!this.flipped);
                        this.turnPending = false;
                    } else {
                        this.previousFrame();
                    }

                    // On frame 6 the far bottom corner is probed, and an empty cell there sets
                    // unsupported.
                    if(this.frame == 6) {
                        int edgeX = this.x;
                        int edgeY = this.y + this.height;
                        if(!this.flipped) {
                            edgeX += this.width - 3;
                        }

                        if(this.boardValueAt(edgeX, edgeY) == 0) {
                            this.unsupported = true;
                        }
                    }

                    return false;
                }

                // Types 7 and 8 play their sequence once and finish on the last frame. At frame 16
                // they shake the screen for 25 frames and clear the pushed flag of the linked piece. They
                // also tick every unlanded small piece three columns ahead on the same row, or one
                // or two columns ahead three rows up. The piece one column ahead is ticked in the
                // reverse direction.
                if(this.finished) {
                    return false;
                }

                this.nextFrame();
                if(this.frame >= this.frameCount() - 1) {
                    this.landed = false;
                    this.finished = true;
                } else if(this.frame == 16) {
                    GameApp.setShakeTime(25);
                    int direction = 1;
                    if(this.flipped) {
                        direction = -1;
                    }

                    allPieces[this.linkedIndex].pushed = false;

                    for(int i = 0; i < allPieces.length; ++i) {
                        if(i != this.index && !allPieces[i].landed && (allPieces[i].col == this.col + 3 * direction && allPieces[i].row == this.row
                                || allPieces[i].col == this.col + direction && allPieces[i].row == this.row - 3
                                || allPieces[i].col == this.col + 2 * direction && allPieces[i].row == this.row - 3) && allPieces[i].type < 7) {
                            if(allPieces[i].col == this.col + direction && allPieces[i].row == this.row - 3) {
                                allPieces[i].tick(!this.flipped);
                            } else {
                                allPieces[i].tick(this.flipped);
                            }
                        }
                    }
                }

                return false;
            }

            // Types 10 and 11 first look for a partner in the next column (right for 10, left for
            // 11) on their row; if several match, the last slot wins. On later calls the partner
            // moves along ROTATE_TABLE for 12 calls, a net 20 pixels along x and -67 along y. Then
            // this piece finishes, the linked piece is ticked in the opposite direction and the
            // partner in this piece's direction.
            if(this.finished) {
                return false;
            }

            if(this.frame < this.frameCount() - 1) {
                this.nextFrame();
            }

            int direction = 1;
            if(this.type == 11) {
                direction = -1;
            }

            if(this.partnerIndex == -1) {
                for(int i = 0; i < allPieces.length; ++i) {
                    if(i != this.index && i != this.linkedIndex && allPieces[i].col == this.col + direction && allPieces[i].row == this.row) {
                        this.partnerIndex = (byte)i;
                    }
                }
            } else if(this.stepIndex < ROTATE_TABLE[0].length) {
                allPieces[this.partnerIndex].move(ROTATE_TABLE[0][this.stepIndex] * direction, ROTATE_TABLE[1][this.stepIndex]);
                allPieces[this.partnerIndex].updateCamera(true);
                ++this.stepIndex;
            } else {
                this.landed = false;
                this.finished = true;
                allPieces[this.linkedIndex].tick(!this.flipped);
                allPieces[this.partnerIndex].tick(this.flipped);
            }

            return false;
        }

        // Types 12 and 13 play FLIP_STEPS once and finish after the last frame. On the call that
        // reaches frame 2, they fire the gun's ball from their position in their facing direction.
        if(this.finished) {
            return false;
        }

        if(this.frame < this.frameCount() - 1) {
            this.nextFrame();
        } else {
            this.landed = false;
            this.finished = true;
        }

        if(this.frame == 2) {
            int direction = 1;
            if(this.flipped) {
                direction = -1;
            }

            GameApp.launchBall(this.x, this.y, direction);
        }

        return false;
    }

    /**
     * Stores the player in the static soundPlayer field, so a single player is shared by all pieces.
     */
    public static void setSoundPlayer(SoundPlayer player) {
        soundPlayer = player;
    }
}
