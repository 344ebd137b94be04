/*
 * Runs a falling-pair colour-matching game on a 6-by-8 grid inside a full-screen canvas, with a
 * start menu, a short splash, play, pause and a game-over screen selected by the state field.
 * Soft-key commands reset the game and start a game thread whose run loop spawns each pair from
 * nextPiece, drops it every fallDelay ticks of about 100 ms, and once it lands collapses the
 * columns and repeatedly clears same-colour groups of four or more with chained scoring. Key
 * presses move or rotate the falling pair under the same monitor as the automatic drop, while
 * paint reads the shared board, score and state. The play loop ends once stopRequested is set, so
 * pausing ends the thread, and resuming or restarting first joins it and then starts a new one.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Work is split between the UI thread, which handles commands, keys and painting, and one game
 * thread at a time running run; they share the fields below without locks, apart from keyPressed
 * and moveDown.
 */
final class TetrisCanvas extends Canvas implements Runnable, CommandListener {
    
    /**
     * Read once in the constructor after the switch to full-screen mode; paint uses them to centre
     * text and to place the well against the bottom-left corner.
     */
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Owning MIDlet, used to go back to the menu canvas and to open the home URL.
     */
    private Cube midlet;
    /**
     * Screen mode: 0 start menu, 1 splash before play, 2 playing, 5 game over; run, paint and
     * handleStateChange all switch on it.
     */
    private short state;
    /**
     * True while play is paused; keyPressed then ignores keys, and paint hides the board and
     * preview behind the pause message.
     */
    private boolean paused;
    
    /**
     * Menu commands, added by showStartMenu in state 0 and removed by run when the splash begins.
     */
    private Command startCommand = new Command("Başla", Command.SCREEN,
                                       5);
    private Command moreCommand = new Command("Daha Fazlası",
                                      Command.SCREEN, 5);
    private Command exitCommand = new Command("Çıkış", Command.SCREEN,
                                              6);

    /**
     * In-game commands: pause and resume take each other's place on the soft keys, and quit ends
     * the game and returns to the start menu.
     */
    private Command pauseCommand = new Command("Durdur", Command.SCREEN,
                                                    5);
    private Command resumeCommand = new Command("Devam Et",
                                         Command.SCREEN, 5);
    private Command quitCommand = new Command("Çıkış", Command.SCREEN,
                                              6);
    
    /**
     * 48 cells, 6 columns by 8 rows in row-major order from the top, so index = row * 6 + column,
     * the top row is 0..5 and the bottom row 42..47; null is empty. Example: index 20 is row 3,
     * column 2.
     */
    private BlockCell[] board;
    /**
     * Index of the falling pair's anchor cell; the second cell lies next to it at the offset
     * chosen by rotation.
     */
    private int cursor;
    /**
     * Position of the second cell relative to the anchor: 0 above (cursor - 6), 1 right (cursor +
     * 1), 2 below (cursor + 6), 3 left (cursor - 1); each rotation step advances it one quarter
     * turn clockwise.
     */
    private short rotation;
    /**
     * Preview pair; on spawn element 0 becomes the anchor at cell 2 and element 1 goes to cell 3.
     */
    private BlockCell[] nextPiece;
    private Random random = new Random();
    /**
     * Cleared while a landed pair is being resolved so keys can't move cells during matching, and
     * set again when the next pair spawns.
     */
    private boolean inputEnabled;
    /**
     * Loop ticks of about 100 ms between automatic drops; starts at 10, roughly one second, and
     * drops by one every five pairs down to 2.
     */
    private int fallDelay;
    /**
     * Counts ticks toward fallDelay and is reset to 0 each time a drop is attempted.
     */
    private int fallTicks;
    /**
     * Pairs spawned since the last speed-up; on reaching 5 it is reset and fallDelay is lowered.
     */
    private int pieceCount;
    /**
     * Ends the play loop at its next check; set by saveScore, pauseGame and handleStateChange,
     * cleared when a game starts or resumes.
     */
    private boolean stopRequested;
    /**
     * Last thread started; joinGameThread waits on it before another is created.
     */
    private Thread gameThread;
    /**
     * Set when the board has settled so that the next loop pass places a new pair at the top.
     */
    private boolean spawnPending;
    private long score;
    /**
     * Highest score passed through saveScore while this canvas exists; it carries over between
     * games.
     */
    private long bestScore = 0;
    
    private Font font = Font.getDefaultFont();
    
    /**
     * Switches to full-screen mode before reading the size and starts in state 0 without adding
     * commands; showStartMenu adds the menu commands.
     */
    TetrisCanvas(Cube midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.setCommandListener(this);
        this.state = 0;
    }
    
    
    /**
     * Dispatches each soft-key command by identity to the matching action.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Başla
        if(command == this.startCommand) {
            // Waits for any earlier game thread so it cannot keep moving cells on the new board.
            this.joinGameThread();
            // Every game field is reset before the new thread starts in state 1, which shows the
            // splash first; spawnPending makes its first loop pass place nextPiece at the top.
            this.score = 0L;
            this.nextPiece = this.randomPiece();
            this.board = new BlockCell[48];
            this.fallDelay = 10;
            this.fallTicks = 0;
            this.pieceCount = 0;
            this.stopRequested = false;
            this.paused = false;
            this.spawnPending = true;
            this.inputEnabled = true;
            this.state = 1;
            this.startThread();
        } 
        // Çıkış
        else if(command == this.exitCommand) {
            // Leaves the game through the MIDlet's menu canvas.
            this.midlet.resumeMenuCanvas();
        } 
        // Daha Fazlası
        else if(command == this.moreCommand) {
            try {
                // Asks the platform to open the menu's home URL; ConnectionNotFoundException is
                // caught and ignored, so a request the device can't handle changes nothing here.
                this.midlet.platformRequest(MenuCanvas.homeUrl);
            } catch (ConnectionNotFoundException e) {
            }
        } 
        // Durdur
        else if(command == this.pauseCommand) {
            // Pause is swapped for resume before togglePause, which stops the loop and records the
            // best score.
            this.removeCommand(this.pauseCommand);
            this.addCommand(this.resumeCommand);
            this.togglePause();
        } 
        // Devam Et
        else if(command == this.resumeCommand) {
            // Resume is swapped back for pause before togglePause starts a new game thread.
            this.removeCommand(this.resumeCommand);
            this.addCommand(this.pauseCommand);
            this.togglePause();
        } 
        // Çıkış
        else if(command == this.quitCommand) {
            // saveScore sets stopRequested, so the game thread leaves its loop after the current
            // pass and the best score is kept; the thread is joined only when the next game
            // starts.
            this.saveScore();
            this.removeCommand(this.resumeCommand);
            this.removeCommand(this.quitCommand);
            this.removeCommand(this.pauseCommand);
            this.showStartMenu();
        }
    }
    
    /**
     * Brings flags and soft keys in line with the current state: the menu gets its commands back,
     * splash and play are paused with only resume offered, and any other state just has paused
     * cleared.
     */
    final void handleStateChange() {
        switch(this.state) {
            case 0:
                this.showStartMenu();
                break;
            case 1:
            case 2:
                // Leaves both flags as the pause command does, so resume can later restart the
                // thread through togglePause.
                this.paused = true;
                this.stopRequested = true;
                // Whichever of pause and resume was on screen, only resume remains afterwards.
                this.removeCommand(this.pauseCommand);
                this.removeCommand(this.resumeCommand);
                this.addCommand(this.resumeCommand);
                break;
            default:
                this.paused = false;
        }
    }
    
    /**
     * Setting state 0 before repaint makes paint draw the title screen; every in-game command is
     * removed and the three menu commands are added.
     */
    private void showStartMenu() {
        this.state = 0;
        this.removeCommand(this.pauseCommand);
        this.removeCommand(this.resumeCommand);
        this.removeCommand(this.quitCommand);
        this.repaint();
        this.addCommand(this.exitCommand);
        this.addCommand(this.startCommand);
        this.addCommand(this.moreCommand);
    }
    
    /**
     * Stops the play loop and marks it paused in any state but the menu; unlike the pause command
     * it changes no soft keys and records no best score.
     */
    final void pauseGame() {
        switch(this.state) {
            case 0:
                return;
            default:
                this.paused = true;
                this.stopRequested = true;
        }
    }
    
    /**
     * Picks one of ten colour pairs drawn from red, green, blue and yellow: the four same-colour
     * pairs and the six mixed ones, where each mixed pair always has its colours in the same
     * order.
     */
    private BlockCell[] randomPiece() {
        // nextInt can be negative, so the remainder lies in -9..9 and negating it gives 0..9; for
        // example -7 becomes 7.
        int index = this.random.nextInt() % 10;
        if(index < 0) {
            index = -index;
        }

        // New cells are made on every call because the board keeps these objects and sets their
        // joined flags.
        BlockCell[] piece = {
            new BlockCell(), new BlockCell()
        };
        switch(index) {
            case 0:
                piece[0].color = 0xFF0000;
                piece[1].color = 0xFF0000;
                break;
            case 1:
                piece[0].color = 0xFF0000;
                piece[1].color = 0x00FF00;
                break;
            case 2:
                piece[0].color = 0xFF0000;
                piece[1].color = 0x0000FF;
                break;
            case 3:
                piece[0].color = 0xFF0000;
                piece[1].color = 0xFFFF00;
                break;
            case 4:
                piece[0].color = 0x00FF00;
                piece[1].color = 0x00FF00;
                break;
            case 5:
                piece[0].color = 0x00FF00;
                piece[1].color = 0x0000FF;
                break;
            case 6:
                piece[0].color = 0x00FF00;
                piece[1].color = 0xFFFF00;
                break;
            case 7:
                piece[0].color = 0x0000FF;
                piece[1].color = 0x0000FF;
                break;
            case 8:
                piece[0].color = 0x0000FF;
                piece[1].color = 0xFFFF00;
                break;
            case 9:
                piece[0].color = 0xFFFF00;
                piece[1].color = 0xFFFF00;
        }

        return piece;
    }
    
    /**
     * Acts only while playing, unpaused and with input enabled; being synchronized with moveDown,
     * a key and the automatic drop never shift the pair at the same time. Each move tests the
     * column edge and that the cells it enters are empty, then copies references and nulls the
     * vacated slots.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if(this.inputEnabled && this.state == 2 && !this.paused) {
            // A key code of 0 is dropped before it is mapped to a game action.
            if(keyCode == 0) {
                return;
            }

            switch(this.getGameAction(keyCode)) {
                // UP and FIRE rotate; LEFT and RIGHT move the pair, DOWN drops it one row.
                case UP:
                case FIRE:
                    // Rotating moves only the second cell, one quarter turn clockwise around the
                    // anchor; cursor stays where it is, and a blocked turn is skipped.
                    switch(this.rotation) {
                        case 0:
                            // Above to right needs a column right of the anchor plus both the
                            // target cell and the diagonal cell it sweeps through empty; e.g. with
                            // cursor 14 it checks 15 and 9, then moves cell 8 to 15.
                            if(this.cursor % 6 == 5 || this.board[this.cursor + 1] != null || this.board[this.cursor - 6 + 1] != null) {
                                return;
                            }

                            this.board[this.cursor + 1] = this.board[this.cursor - 6];
                            this.board[this.cursor - 6] = null;
                            this.rotation = 1;
                            break;
                        case 1:
                            // Right to below: the anchor must not be on the bottom row, and the
                            // cells under both halves must be free.
                            if(this.cursor >= 42 || this.board[this.cursor + 6] != null || this.board[this.cursor + 1 + 6] != null) {
                                return;
                            }

                            this.board[this.cursor + 6] = this.board[this.cursor + 1];
                            this.board[this.cursor + 1] = null;
                            this.rotation = 2;
                            break;
                        case 2:
                            // Below to left needs a column on the left, with the left cell and the
                            // one under it free.
                            if(this.cursor % 6 == 0 || this.board[this.cursor - 1] != null || this.board[this.cursor + 6 - 1] != null) {
                                return;
                            }

                            this.board[this.cursor - 1] = this.board[this.cursor + 6];
                            this.board[this.cursor + 6] = null;
                            this.rotation = 3;
                            break;
                        case 3:
                            // Left to above: the anchor must not be on the top row, and the cell
                            // above it and the diagonal above-left must be free.
                            if(this.cursor > 5 && this.board[this.cursor - 6] == null && this.board[this.cursor - 6 - 1] == null) {
                                this.board[this.cursor - 6] = this.board[this.cursor - 1];
                                this.board[this.cursor - 1] = null;
                                this.rotation = 0;
                            }
                    }

                    return;
                case LEFT:
                    // Each case shifts the pair one column left, writing the leftmost cell first
                    // so no cell is overwritten before it moves; a horizontal pair needs only the
                    // one cell beyond its left end free.
                    switch(this.rotation) {
                        case 0:
                            if(this.cursor % 6 != 0 && this.board[this.cursor - 1] == null && this.board[this.cursor - 6 - 1] == null) {
                                this.board[this.cursor - 1] = this.board[this.cursor];
                                this.board[this.cursor - 6 - 1] = this.board[this.cursor - 6];
                                this.board[this.cursor] = null;
                                this.board[this.cursor - 6] = null;
                                --this.cursor;
                                return;
                            }
                            break;
                        case 1:
                            if(this.cursor % 6 != 0 && this.board[this.cursor - 1] == null) {
                                this.board[this.cursor - 1] = this.board[this.cursor];
                                this.board[this.cursor] = this.board[this.cursor + 1];
                                this.board[this.cursor + 1] = null;
                                --this.cursor;
                                return;
                            }
                            break;
                        case 2:
                            if(this.cursor % 6 != 0 && this.board[this.cursor - 1] == null && this.board[this.cursor + 6 - 1] == null) {
                                this.board[this.cursor - 1] = this.board[this.cursor];
                                this.board[this.cursor + 6 - 1] = this.board[this.cursor + 6];
                                this.board[this.cursor] = null;
                                this.board[this.cursor + 6] = null;
                                --this.cursor;
                                return;
                            }
                            break;
                        case 3:
                            // With the second cell on the left, the edge test uses that cell's
                            // column, keeping it off column 0.
                            if((this.cursor - 1) % 6 != 0 && this.board[this.cursor - 1 - 1] == null) {
                                this.board[this.cursor - 1 - 1] = this.board[this.cursor - 1];
                                this.board[this.cursor - 1] = this.board[this.cursor];
                                this.board[this.cursor] = null;
                                --this.cursor;
                                return;
                            }
                    }

                    return;
                case RIGHT:
                    switch(this.rotation) {
                        case 0:
                            if(this.cursor % 6 != 5 && this.board[this.cursor + 1] == null && this.board[this.cursor - 6 + 1] == null) {
                                this.board[this.cursor + 1] = this.board[this.cursor];
                                this.board[this.cursor - 6 + 1] = this.board[this.cursor - 6];
                                this.board[this.cursor] = null;
                                this.board[this.cursor - 6] = null;
                                ++this.cursor;
                                return;
                            }
                            break;
                        case 1:
                            // With the second cell on the right, the edge test is on cursor + 1,
                            // so the pair stops once that cell reaches column 5.
                            if((this.cursor + 1) % 6 != 5 && this.board[this.cursor + 1 + 1] == null) {
                                this.board[this.cursor + 1 + 1] = this.board[this.cursor + 1];
                                this.board[this.cursor + 1] = this.board[this.cursor];
                                this.board[this.cursor] = null;
                                ++this.cursor;
                                return;
                            }
                            break;
                        case 2:
                            if(this.cursor % 6 != 5 && this.board[this.cursor + 1] == null && this.board[this.cursor + 6 + 1] == null) {
                                this.board[this.cursor + 1] = this.board[this.cursor];
                                this.board[this.cursor + 6 + 1] = this.board[this.cursor + 6];
                                this.board[this.cursor] = null;
                                this.board[this.cursor + 6] = null;
                                ++this.cursor;
                                return;
                            }
                            break;
                        case 3:
                            // With the second cell on the left the anchor leads, so only the cell
                            // right of the anchor must be free.
                            if(this.cursor % 6 != 5 && this.board[this.cursor + 1] == null) {
                                this.board[this.cursor + 1] = this.board[this.cursor];
                                this.board[this.cursor] = this.board[this.cursor - 1];
                                this.board[this.cursor - 1] = null;
                                ++this.cursor;
                                return;
                            }
                    }
                    break;
                // Shares moveDown with the automatic drop; its result is ignored here, so only the
                // game loop ever treats a failed drop as a landing.
                case DOWN:
                    this.moveDown();
            }

        }
    }
    
    /**
     * A held key repeats the same action as a single press on devices that report repeats.
     */
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }
    
    /**
     * Moves the falling pair down one row when the cells beneath are free; returns false when it
     * has landed, which the game loop treats as the trigger for matching. Synchronized like
     * keyPressed, so a key press and the automatic drop never move the pair at once.
     */
    private synchronized boolean moveDown() {
        switch(this.rotation) {
            case 0:
                // With the second cell above, only the cell under the anchor must be free; the
                // anchor moves down and the upper cell takes its old slot.
                if(this.cursor < 42 && this.board[this.cursor + 6] == null) {
                    this.board[this.cursor + 6] = this.board[this.cursor];
                    this.board[this.cursor] = this.board[this.cursor - 6];
                    this.board[this.cursor - 6] = null;
                    this.cursor += 6;
                    return true;
                }
                break;
            case 1:
                // A horizontal pair needs both cells below free; if either is blocked the whole
                // pair lands, and collapseColumns in the loop then drops the unsupported half.
                if(this.cursor < 42 && this.board[this.cursor + 6] == null && this.board[this.cursor + 1 + 6] == null) {
                    this.board[this.cursor + 6] = this.board[this.cursor];
                    this.board[this.cursor + 1 + 6] = this.board[this.cursor + 1];
                    this.board[this.cursor] = null;
                    this.board[this.cursor + 1] = null;
                    this.cursor += 6;
                    return true;
                }
                break;
            case 2:
                // With the second cell below, that lower cell is the one that must not be on the
                // bottom row, so the bound is on cursor + 6 and only the cell beneath it is
                // checked.
                if(this.cursor + 6 < 42 && this.board[this.cursor + 6 + 6] == null) {
                    this.board[this.cursor + 6 + 6] = this.board[this.cursor + 6];
                    this.board[this.cursor + 6] = this.board[this.cursor];
                    this.board[this.cursor] = null;
                    this.cursor += 6;
                    return true;
                }
                break;
            case 3:
                // With the second cell on the left, both cells under the pair must be free, as in
                // case 1.
                if(this.cursor < 42 && this.board[this.cursor + 6] == null && this.board[this.cursor - 1 + 6] == null) {
                    this.board[this.cursor + 6] = this.board[this.cursor];
                    this.board[this.cursor - 1 + 6] = this.board[this.cursor - 1];
                    this.board[this.cursor] = null;
                    this.board[this.cursor - 1] = null;
                    this.cursor += 6;
                    return true;
                }
        }

        return false;
    }
    
    /**
     * A new thread each time; run starts at the splash or the play loop depending on state.
     */
    private void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
    
    /**
     * Waits for the last game thread, which may still be in its splash or clearing a landed pair
     * after a stop, so that only one thread moves the cells.
     */
    private void joinGameThread() {
        if(this.gameThread != null) {
            try {
                this.gameThread.join();
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Runs one stretch of play: the splash when state is 1, then the loop until stopRequested is
     * set, and the game-over screen when the top was blocked. Any exception, including an
     * interrupted sleep, ends the thread silently.
     */
    public final void run() {
        boolean gameOver = false;

        try {
            // Case 1 falls through into case 2 after the splash, so a new game and a resumed one
            // share the same loop.
            switch(this.state) {
                case 1:
                    this.removeCommand(this.startCommand);
                    this.removeCommand(this.moreCommand);
                    this.removeCommand(this.exitCommand);
                    this.repaint();
                    Thread.sleep(1500L);
                    this.addCommand(this.quitCommand);
                    // If the game was paused during the splash, pause is left off so it can't
                    // appear beside resume.
                    if(!this.paused) {
                        this.addCommand(this.pauseCommand);
                    }

                    this.state = 2;
                case 2:
                    this.repaint();

                    while(true) {
                        // One pass per tick of about 100 ms: either place a new pair or count
                        // toward the next drop.
                        while(!this.stopRequested) {
                            if(this.spawnPending) {
                                // Cells 2 and 3 are where a pair enters; if either is taken the
                                // game is over, saveScore sets stopRequested, and the last pair is
                                // still placed over them so it shows on the final board.
                                if(this.board[2] != null || this.board[3] != null) {
                                    gameOver = true;
                                    this.saveScore();
                                    this.board[2] = this.nextPiece[0];
                                    this.board[3] = this.nextPiece[1];
                                    break;
                                }

                                this.board[2] = this.nextPiece[0];
                                this.board[3] = this.nextPiece[1];
                                // Every pair enters horizontally with its anchor at cell 2.
                                this.rotation = 1;
                                this.cursor = 2;
                                this.spawnPending = false;
                                this.nextPiece = this.randomPiece();
                                ++this.pieceCount;
                                // Every fifth pair shortens the drop interval by one tick; after
                                // 40 pairs fallDelay has gone from 10 to 2 and stays there.
                                if(this.pieceCount > 4) {
                                    this.pieceCount = 0;
                                    if(this.fallDelay > 2) {
                                        --this.fallDelay;
                                    }
                                }

                                this.inputEnabled = true;
                            } else {
                                ++this.fallTicks;
                                if(this.fallTicks == this.fallDelay) {
                                    this.fallTicks = 0;
                                    // A failed drop means the pair has landed: input is locked and
                                    // the board is settled before the next pair is requested.
                                    if(!this.moveDown()) {
                                        this.repaint();
                                        this.inputEnabled = false;
                                        // Lets an unsupported half of a landed horizontal pair
                                        // fall before matching starts.
                                        if(this.collapseColumns()) {
                                            this.repaint();
                                            Thread.sleep(500L);
                                        }

                                        // Multiplier for points: 1 for the first round after a
                                        // landing, raised by one after each round that removes
                                        // cells.
                                        int chain = 1;

                                        while(true) {
                                            // find groups of connected same-coloured cells, bottom row first
                                            Vector groups = new Vector();
                                            // Maps a cell index, as a string, to the group vector
                                            // holding it, so links can find and relabel a cell's
                                            // group.
                                            Hashtable groupsByCell = new Hashtable();
                                            // Each cell's four Joined flags record same-colour
                                            // neighbours so BlockCell can draw joined edges; they
                                            // are recomputed on every pass.
                                            boolean rowEmpty = false;

                                            // row walks each row's last index from the bottom (47,
                                            // 41, ... 5); as the columns have just collapsed, an
                                            // empty row has no cells above it, so the scan stops
                                            // there.
                                            for(int row = 47; row > -1 && !rowEmpty; row -= 6) {
                                                rowEmpty = true;
                                                int rowEnd = row - 6;

                                                // Cells in a row are visited right to left, and each
                                                // is compared only with its neighbours above and to
                                                // the left, so every adjacent pair is checked once.
                                                for(int cell = row; cell > rowEnd; --cell) {
                                                    if(this.board[cell] != null) {
                                                        rowEmpty = false;
                                                        // Vertical link, skipped on the top row. The upper
                                                        // cell can't have a group yet, since only the cell
                                                        // beneath links it, so it joins this cell's group or
                                                        // forms a new two-cell group with it.
                                                        if(row > 5 && this.board[cell - 6] != null) {
                                                            if(this.board[cell - 6].color == this.board[cell].color) {
                                                                this.board[cell].topJoined = true;
                                                                this.board[cell - 6].bottomJoined = true;
                                                                Vector group;
                                                                if(groupsByCell.get(String.valueOf(cell)) == null) {
                                                                    if(groupsByCell.get(String.valueOf(cell - 6)) == null) {
                                                                        group = new Vector();
                                                                        group.addElement(new Integer(cell));
                                                                        group.addElement(new Integer(cell - 6));
                                                                        groupsByCell.put(String.valueOf(cell), group);
                                                                        groupsByCell.put(String.valueOf(cell - 6), group);
                                                                        groups.addElement(group);
                                                                    }
                                                                } else {
                                                                    group = (Vector)groupsByCell.get(String.valueOf(cell));
                                                                    group.addElement(new Integer(cell - 6));
                                                                    groupsByCell.put(String.valueOf(cell - 6), group);
                                                                }
                                                            } else {
                                                                this.board[cell].topJoined = false;
                                                                this.board[cell - 6].bottomJoined = false;
                                                            }
                                                        } else {
                                                            this.board[cell].topJoined = false;
                                                        }

                                                        // Horizontal link, skipped in column 0. The left
                                                        // cell may already be grouped through its own link
                                                        // downward, so all four cases occur, including a
                                                        // merge.
                                                        if(cell % 6 != 0 && this.board[cell - 1] != null) {
                                                            if(this.board[cell - 1].color == this.board[cell].color) {
                                                                this.board[cell].leftJoined = true;
                                                                this.board[cell - 1].rightJoined = true;
                                                                Vector group;
                                                                if(groupsByCell.get(String.valueOf(cell)) == null) {
                                                                    if(groupsByCell.get(String.valueOf(cell - 1)) == null) {
                                                                        group = new Vector();
                                                                        group.addElement(new Integer(cell));
                                                                        group.addElement(new Integer(cell - 1));
                                                                        groupsByCell.put(String.valueOf(cell), group);
                                                                        groupsByCell.put(String.valueOf(cell - 1), group);
                                                                        groups.addElement(group);
                                                                    } else {
                                                                        group = (Vector)groupsByCell.get(String.valueOf(cell - 1));
                                                                        group.addElement(new Integer(cell));
                                                                        groupsByCell.put(String.valueOf(cell), group);
                                                                    }
                                                                } else if(groupsByCell.get(String.valueOf(cell - 1)) == null) {
                                                                    group = (Vector)groupsByCell.get(String.valueOf(cell));
                                                                    group.addElement(new Integer(cell - 1));
                                                                    groupsByCell.put(String.valueOf(cell - 1), group);
                                                                } else {
                                                                    // merge the two groups
                                                                    Vector cellGroup = (Vector)groupsByCell.get(String.valueOf(cell));
                                                                    Vector leftGroup = (Vector)groupsByCell.get(String.valueOf(cell - 1));
                                                                    // Distinct groups never share cells, so equals holds
                                                                    // only for the same vector. Example: red at 47, 45,
                                                                    // 41, 40 and 39 with blue at 46 builds {47, 41, 40}
                                                                    // and {45, 39}, which merge at cell 40 into one
                                                                    // group of five.
                                                                    if(!cellGroup.equals(leftGroup)) {
                                                                        int size = cellGroup.size();

                                                                        for(int k = 0; k < size; k++) {
                                                                            Integer index = (Integer)cellGroup.elementAt(k);
                                                                            leftGroup.addElement(index);
                                                                            groupsByCell.put(index.toString(), leftGroup);
                                                                        }

                                                                        groups.removeElement(cellGroup);
                                                                    }
                                                                }
                                                            } else {
                                                                this.board[cell].leftJoined = false;
                                                                this.board[cell - 1].rightJoined = false;
                                                            }
                                                        } else {
                                                            this.board[cell].leftJoined = false;
                                                        }
                                                    } else {
                                                        // An empty cell clears the facing flags of the cells
                                                        // above it and to its left, so no edge stays drawn
                                                        // as joined to a removed cell.
                                                        if(row > 5 && this.board[cell - 6] != null) {
                                                            this.board[cell - 6].bottomJoined = false;
                                                        }

                                                        if(cell % 6 != 0 && this.board[cell - 1] != null) {
                                                            this.board[cell - 1].rightJoined = false;
                                                        }
                                                    }
                                                }
                                            }

                                            // Groups exist only where same-colour cells touch, so
                                            // the short pause to show joined edges happens only
                                            // then.
                                            int groupCount = groups.size();
                                            if(groupCount > 0) {
                                                this.repaint();
                                                Thread.sleep(200L);
                                                boolean removed = false;

                                                // remove groups of four or more and award points
                                                for(int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                                                    Vector group = (Vector)groups.elementAt(groupIndex);
                                                    int groupSize = group.size();
                                                    if(groupSize >= 4) {
                                                        // 100 points for four cells plus 100 for each extra
                                                        // one, times the chain; e.g. five cells in the
                                                        // second round give (100 + 100) * 2 = 400.
                                                        int points = 100 + (groupSize - 4) * 100;
                                                        points *= chain;
                                                        this.score += points;
                                                        removed = true;

                                                        for(int k = 0; k < groupSize; k++) {
                                                            Integer index = (Integer)group.elementAt(k);
                                                            this.board[index.intValue()] = null;
                                                        }
                                                    }
                                                }

                                                this.repaint();
                                                Thread.sleep(200L);
                                                // After a removal the columns collapse and the scan
                                                // repeats with a higher chain, since falling cells
                                                // may form new groups; when nothing is removed the
                                                // next pair is requested.
                                                if(removed) {
                                                    this.collapseColumns();
                                                    this.repaint();
                                                    Thread.sleep(500L);
                                                    ++chain;
                                                    continue;
                                                }
                                            }

                                            this.spawnPending = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Tick pause, with a redraw so each drop or key move shows.
                            this.repaint();
                            Thread.sleep(100L);
                        }

                        // Game over: soft keys are cleared, the final board stays for a second,
                        // state 5 then shows the loss message over it for five seconds, and the
                        // menu returns.
                        if(gameOver) {
                            this.removeCommand(this.pauseCommand);
                            this.removeCommand(this.resumeCommand);
                            this.removeCommand(this.quitCommand);
                            this.repaint();
                            Thread.sleep(1000L);
                            this.state = 5;
                            this.repaint();
                            Thread.sleep(5000L);
                            this.showStartMenu();
                        }

                        // Reached after any stop, so a paused game ends this thread and
                        // togglePause starts another.
                        return;
                    }
            }
        } catch (Exception e) {
        }

    }
    
    /**
     * Besides keeping the best score it sets stopRequested, so every caller also ends the play
     * loop.
     */
    private void saveScore() {
        this.stopRequested = true;
        long currentScore = this.score;
        if(currentScore > this.bestScore) {
            this.bestScore = currentScore;
        }
    }
    
    /**
     * Applies gravity per column, moving each stack of cells that sits above a gap down onto the
     * cells below, and returns true if anything moved; i runs over the bottom-row indices 47..42,
     * one per column.
     */
    private boolean collapseColumns() {
        int rowUp = 0;
        boolean moved = false;

        for(int i = 47; i > 41; i--) {
            // track for moving pieces down
            boolean foundEmpty = false;
            int spaceDepth = 0;

            // Scans the column upward, counting empty slots in spaceDepth until the first cell
            // that sits above a gap.
            for(int rowUpMove = i; rowUpMove > -1; rowUpMove -= 6) {
                // if current Cell contains a piece
                if(this.board[rowUpMove] != null) {
                    // if there is a gap below it
                    if(foundEmpty) {
                        moved = true;

                        // find the first empty cell above this stack
                        for(rowUp = rowUpMove - 6; rowUp > -1 && this.board[rowUp] != null; rowUp -= 6) {
                        }

                        // and move the blocks down
                        for(int k = rowUpMove; k > rowUp; k -= 6) {
                            this.board[k + (spaceDepth * 6)] = this.board[k];
                            this.board[k] = null;
                        }

                        // Incrementing i and leaving this scan makes the outer loop rescan the same
                        // column, so gaps left higher up are closed on the next pass.
                        i++;
                        break;
                    }
                } else {
                    foundEmpty = true;
                    spaceDepth++;
                }
            }
        }

        return moved;
    }
    
    /**
     * Resuming starts a new game thread once the paused one has ended, because pausing through
     * saveScore ends the running one after its splash or the landing it is clearing.
     */
    private void togglePause() {
        // Resume path: waits for the paused thread to end, clears both flags, then starts a thread
        // that enters at the state the finished one left, normally straight into play.
        if(this.paused) {
            this.joinGameThread();
            this.paused = false;
            this.stopRequested = false;
            this.startThread();
        } else {
            // Pause path: saveScore stops the loop and records the best score, and the repaint
            // hides the board behind the pause message.
            this.paused = true;
            this.saveScore();
        }

        this.repaint();
    }

    
    /**
     * Draws the whole screen on a white background for the current state; in play and game over,
     * the board's slots are copied first so the drawing loop works from them as they were at that
     * moment.
     */
    protected final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        int strHeight = this.font.getHeight();
        g.setFont(this.font);
        switch(this.state) {
            case 0: {
                g.setColor(0);
                String text = "Küp Tetris";
                // Each line is centred by halving the space left after its width.
                g.drawString(text, (this.screenWidth - this.font.stringWidth(text)) / 2, this.getHeight() / 5, Graphics.TOP | Graphics.LEFT);
                text = "Başlamak için";
                g.drawString(text, (this.screenWidth - this.font.stringWidth(text)) / 2, this.getHeight() / 2 + strHeight, Graphics.TOP | Graphics.LEFT);
                text = "Başla\'ya basın.";
                g.drawString(text, (this.screenWidth - this.font.stringWidth(text)) / 2, this.getHeight() / 2 + strHeight + strHeight + 5, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 1: {
                g.setColor(0);
                String text = "Başla !";
                int textWidth = this.font.stringWidth(text);
                g.drawString(text, (this.screenWidth - textWidth) / 2, (this.screenHeight - strHeight) / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 2:
            case 5: {
                BlockCell[] cells = new BlockCell[48];
                System.arraycopy(this.board, 0, cells, 0, cells.length);
                g.setColor(0);
                g.drawString("Puan:" + String.valueOf(this.score), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0000FF);
                // The well holds 6 by 8 cells of 12 pixels, 72 by 96 pixels, inside 3-pixel blue
                // walls starting 99 pixels above the bottom edge; cells begin at x 3 and the right
                // wall at x 76.
                g.fillRect(0, this.screenHeight - 96 - 3, 3, 99);
                g.fillRect(0, this.screenHeight - 3, 76, 3);
                g.fillRect(76, this.screenHeight - 96 - 3, 3, 99);
                g.setColor(0x00FFFF);
                // Cyan lines just inside the blue walls and floor give the frame an inner
                // highlight.
                g.drawLine(1, this.screenHeight - 96 - 3 + 1, 1, this.screenHeight - 2);
                g.drawLine(1, this.screenHeight - 2, 76, this.screenHeight - 2);
                g.drawLine(77, this.screenHeight - 96 - 3 + 1, 77, this.screenHeight - 2);
                g.setColor(0);
                String nextLabel = "Sıradaki";
                g.drawString(nextLabel, 84, this.screenHeight - 96 - 3, Graphics.TOP | Graphics.LEFT);
                // While paused the board and preview are left out, so only the frame, score and
                // message show.
                if(!this.paused) {
                    for(int row = 47; row > -1; row -= 6) {
                        // Because row is the last index of its row, row / 6 is the row number;
                        // e.g. index 47 is row 7, column 5, drawn at x 63 and y screenHeight - 15,
                        // just above the floor.
                        int y = 12 * (row / 6) + this.screenHeight - 96 - 3;

                        for(int cell = row; cell > row - 6; cell--) {
                            if(cells[cell] != null) {
                                int x = 12 * (cell % 6) + 3;
                                cells[cell].draw(g, x, y);
                            }
                        }
                    }

                    // Preview pair drawn side by side under its label, 12 pixels apart.
                    this.nextPiece[0].draw(g, 84, this.screenHeight - 96 - 3 + strHeight);
                    this.nextPiece[1].draw(g, 96, this.screenHeight - 96 - 3 + strHeight);
                }

                String message;
                // Only a paused game or a lost game gets the centred message box.
                switch(this.state) {
                    case 2:
                        if(this.paused) {
                            message = "Durdur";
                            break;
                        }
                        return;
                    case 5:
                        message = "Kaybettin";
                        break;
                    default:
                        return;
                }

                int messageWidth = this.font.stringWidth(message);
                int messageX = (this.screenWidth - messageWidth) / 2;
                int messageY = (this.screenHeight - strHeight) / 2;
                // The box is three rounded rectangles: a grey shadow set down and to the right, a
                // black border, and a white face, with the text drawn on top.
                g.setColor(0xBBBBBB);
                g.fillRoundRect(messageX - 2, messageY + 2, messageWidth + 9, strHeight + 2, 5, 5);
                g.setColor(0);
                g.fillRoundRect(messageX - 6, messageY - 2, messageWidth + 11, strHeight + 4, 5, 5);
                g.setColor(0xFFFFFF);
                g.fillRoundRect(messageX - 4, messageY, messageWidth + 7, strHeight, 5, 5);
                g.setColor(0);
                g.drawString(message, messageX, messageY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }
}
