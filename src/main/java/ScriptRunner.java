/*
 * Interprets a scene's byte-coded script, where each row is one instruction with the opcode in
 * byte 0, and drives the camera, actors, messages, inventory, battles and scene changes from it.
 * loadScene reads the scene's strings and rows. run is then called once per frame: it steps
 * through rows that finish at once until one suspends or halts, replays any closed batch, and
 * gives the waiting row one tick through executeOp. Three flags share the control state: proceed
 * keeps stepping, running marks a row that needs per-frame ticks, and suspended turns advance,
 * halt and suspend into no-ops during batch replay. The public jump methods search the rows for a
 * matching header row and continue on the row after it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Runs the byte-coded scene scripts
public final class ScriptRunner
{
    /**
     * Rows of the loaded script. Byte 0 of each row is the opcode and the rest are its operands,
     * read as signed bytes, so a single operand runs from -128 to 127 unless two bytes are joined
     * by ImageLoader.combineBytes.
     */
    public byte[][] script;

    /**
     * Filled by loadTables from /s/n.hy as a list of groups, each group holding up to 255 strings;
     * null until that load has run.
     */
    public static String[][] stringGroups = null;

    /**
     * Last table read by loadTables; at most 255 entries because its count is one unsigned byte.
     */
    public static String[] strings;

    /** The strings table */
    private String[] entries;
    /** The args */
    public int[] args;

    /**
     * Single shared runner, created lazily by getInstance; all script state lives on it, while the
     * tables and sprites marked static are shared at class level.
     */
    static ScriptRunner instance;

    /**
     * Sprites created by spawnActors, one per listed actor; the opcode 3 wait in executeOp checks
     * only the first of them.
     */
    public static Sprite[] sprites;

    /**
     * Captured once when the runner is built, so every entity lookup in this class goes through
     * this reference.
     */
    private Assets world = Assets.getInstance();

    private ScriptRunner()
    {
        // Ten slots of scratch state for the row being waited on; the batch buffers copy exactly
        // ten values per row, so the width must stay 10 in both places.
        args = new int[10];
    }

    /**
     * The first call creates the runner; later calls return the same one.
     */
    public static ScriptRunner getInstance()
    {
        if (instance == null)
        {
            instance = new ScriptRunner();
        }
        return instance;
    }

    /**
     * Drops the per-scene strings and rows; loadScene has to run again before the next run or
     * jump, since those read script directly.
     */
    public final void releaseScript()
    {
        entries = null;
        script = null;
    }

    /**
     * Index of the current row; loadScript sets it to -1 so the first advance after a load lands
     * on row 0.
     */
    public int scriptPos;

    /**
     * Task index used by the opcode 30 and opcode 37 matching; opcode 36 sets it when its byte 3
     * is 0.
     */
    public static byte currentTask;

    /**
     * Finishes the current row: clears running, lets run keep stepping and moves to the next row,
     * setting scene state 6 on each call. While a batch is replayed the suspended flag makes it a
     * no-op, so rows that finish inside the replay do not move scriptPos.
     */
    public final void advance()
    {
        if (suspended)
        {
            return;
        }
        GameScene.getInstance().setSceneState(6);
        running = false;
        proceed = true;
        scriptPos++;

    }

    /**
     * Stops both stepping and ticking while leaving scriptPos on the row; only an outside call
     * such as advance or one of the public jumps restarts the script.
     */
    private void halt()
    {
        if (suspended)
        {
            return;
        }
        proceed = false;
        running = false;
    }

    /**
     * Parks on the current row: stepping stops and executeOp ticks the row each frame until that
     * tick, or an outside call, calls advance.
     */
    private void suspend()
    {
        if (suspended)
        {
            return;
        }
        running = true;
        proceed = false;
    }

    /**
     * Set by opcode 6; when endScene runs it then resumes at the opcode 7 row whose byte 1 equals
     * returnId instead of only closing the scene.
     */
    public boolean pendingReturn;
    /**
     * Counts opcode 98 treasure removals made while pendingReturn is set. Example: an opcode 6 row
     * followed by two such removals gives 2, so endScene continues after the opcode 7 row whose
     * byte 1 is 2.
     */
    public byte returnId;

    /**
     * Called once per frame. Rows that finish at once are stepped in a loop for as long as step
     * leaves proceed true, so any number of instant rows run in one frame until one suspends or
     * halts. A closed batch is then replayed, and finally the current waiting row gets one tick.
     */
    public final void run()
    {
        while (proceed)
        {
            step();
        }
        // Replay ticks each stored row with the same executeOp code used for the current row, by
        // borrowing the current row's opcode byte and the args reference for the length of one
        // call.
        if (batching)
        {
            // replay every stored operation that still has frames left
            suspended = true;
            // Stays true only if no stored row still had a positive frame counter in slot 0 when
            // it was checked on this pass.
            boolean allDone = true;

            // executeOp below overwrites running, so the waiting row's own flag is kept here for
            // batchMode 1.
            boolean savedRunning = running;

            // The opcode byte of the current row is replaced by each stored opcode so executeOp's
            // switch dispatches on it; it is put back after the loop so the current row still runs
            // its own code below.
            byte savedCmd = script[scriptPos][0];
            // args is swapped for each stored row's own array rather than copied, so the counters
            // and positions executeOp writes land back in pendingOps.
            int[] savedArgs = args;

            for (int i = 0; i < pendingCount; i++)
            {
                // Slot 0 is the frame counter; rows at 0 or below are finished and skipped, for
                // example a move whose last frame was ticked on an earlier pass.
                if (pendingOps[i][0] <= 0)
                {
                    continue;
                }
                script[scriptPos][0] = pendingCodes[i];
                args = pendingOps[i];
                // Forced true because executeOp returns at once when running is false.
                running = true;
                // Completion calls such as advance inside this tick do nothing while suspended is
                // set, so only the counter and the world change.
                executeOp();
                // Set even when this tick brings the counter to 0, so the buffers are dropped only
                // on a later pass that finds every counter already spent.
                allDone = false;
            }

            // Restores the real opcode and args before the current row is ticked below.
            script[scriptPos][0] = savedCmd;
            args = savedArgs;
            running = false;
            suspended = false;

            // Once every stored operation has finished, the batch buffers are dropped; with batchMode 0
            // the stepping loop is resumed on the next run().
            if (allDone)
            {
                pendingOps = null;
                pendingCodes = null;
                batching = false;
                switch (batchMode)
                {
                    case 0:
                    {
                        proceed = true;
                        break;
                    }
                }
            }

            // With batchMode 1 the instruction after the batch was already started (proceed stayed
            // true), so its own running flag is put back.
            switch (batchMode)
            {
                case 1:
                {
                    running = savedRunning;
                    break;
                }
            }
        }
        // Ticks the current row; it does nothing unless that row was left suspended.
        executeOp();
    }

    /**
     * True while the current row needs per-frame ticks from executeOp.
     */
    private boolean running = false;
    /**
     * True from the closing opcode 52 row until run finds every stored row finished.
     */
    private boolean batching = false;
    /**
     * True while run should keep stepping rows in its loop.
     */
    private boolean proceed = true;
    /**
     * Only true during batch replay; it turns advance, halt and suspend into no-ops.
     */
    private boolean suspended = false;

    /**
     * Gives the parked row one frame of work, chosen by its opcode, and calls advance when its
     * wait ends. Rows that step parks but that have no case here, such as opcodes 73, 93, 95, 103
     * and 106, stay parked until an outside call moves the script on.
     */
    private void executeOp()
    {
        if (!running)
        {
            return;
        }
        switch (script[scriptPos][0])
        {
            // Waits for the canvas animation to end, then switches to scene state 0, resets
            // scriptPos to 0 and halts.
            case 30:
            {
                if (MainCanvas.getInstance().animating)
                {
                    break;
                }
                GameScene.getInstance().setSceneState(0);
                scriptPos = 0;
                halt();
                break;
            }
            // Keeps the speaker animation of a choice moving; this case never advances, so the
            // choice row is left only through a public jump such as jumpToOption.
            case 71:{
                if(GameScene.subSceneActive){
                    Assets.effectSprite.step();
                    break;
                }else{
                    break;
                }
            }
            // While a skip is requested the scroll is updated each frame; once it is cleared the
            // row finishes and run is re-entered, so the following rows start in this same frame.
            case 62:{
                if (GameScene.getInstance().skipRequested){
                    GameScene.getInstance().updateScroll();
                    break;
                }else {
                    advance();
                }
                run();
                break;
            }
            // A message row ends once the message is no longer visible, which also ends a speaker
            // animation that was started with animMode 2.
            case 2:
            {
                if (!GameScene.messageVisible)
                {
                    GameScene.subSceneActive = false;
                    advance();
                }
                break;
            }
            // Waits for the first spawned sprite to finish its animation before ending the sub
            // scene.
            case 3:
            {
                if (sprites[0].isDone())
                {
                    GameScene.subSceneActive = false;
                    advance();
                }
                break;
            }
            // Kinds 2 to 4 of opcode 5 show no message in step, so if none is visible the row ends
            // on its first tick.
            case 5:
            {
                if (!GameScene.messageVisible)
                {
                    advance();
                }
                break;
            }
            // Moves the actor toward (args[2], args[3]) by the remaining distance divided by the
            // frames left in args[0], so it lands exactly on the target when the last frame
            // divides by 1. Example: x 100 to 110 over 4 frames gives steps 10/4=2, 8/3=2, 6/2=3
            // and 3/1=3, ending at 110.
            case 10:
            {
                args[6] = -(world.entities[args[1]].posX - args[2]) / args[0];
                args[7] = -(world.entities[args[1]].posY - args[3]) / args[0];
                world.entities[args[1]].moveBy(args[6], args[7]);
                // An args[5] of 0 makes the camera follow the actor each frame.
                if (args[5] == 0)
                {
                    GameScene.getInstance();
                    GameScene.centerCamera(world.entities[args[1]].posX, world.entities[args[1]].posY);
                }
                args[0]--;
                if (args[0] <= 0)
                {
                    // args[4] holds the row's action tag; -1 means no action was set at the start,
                    // so none is changed at the end.
                    if (args[4] != -1)
                    {
                        world.entities[args[1]].setAction(4);
                    }
                    advance();
                }
                break;

            }// end case
            // args[0] is cleared after advance so that, when this row is replayed from a batch,
            // its slot reads as finished; playAnimation had set it to twice the animation's frame
            // count.
            case 13:
            {
                if (Assets.effectSprite.isDone())
                {
                    GameScene.subSceneActive = false;
                    advance();
                    args[0] = 0;
                }
                break;

            }
            // view move
            case 31:
            {
                // Pans by the fixed (args[1], args[2]) each frame for args[0] frames.
                GameScene.cameraX += args[1];
                GameScene.cameraY += args[2];
                // Clamps the camera to the map for a 320 by 240 view: below 0 becomes 0, beyond
                // the map width minus 320 becomes that limit, or 0 when the map is narrower than
                // the view. Example: width 640 and cameraX 400 give 320.
                GameScene.cameraX = GameScene.cameraX < 0 ? 0 : (GameScene.cameraX > TileMap.getInstance().pixelWidth - 320) ? (((TileMap.getInstance().pixelWidth - 320) > 0) ? (TileMap.getInstance().pixelWidth - 320) : 0) : GameScene.cameraX;
                GameScene.cameraY = GameScene.cameraY < 0 ? 0 : (GameScene.cameraY > TileMap.getInstance().pixelHeight - 240) ? (((TileMap.getInstance().pixelHeight - 240) > 0) ? (TileMap.getInstance().pixelHeight - 240) : 0) : GameScene.cameraY;
                args[0]--;
                if (args[0] <= 0)
                {
                    advance();
                }
                break;

            }// end case
            // actor move
            case 32:
            {
                // Moves by the fixed per-frame step stored by step, not toward a target, so the
                // end point is the start plus args[0] steps.
                world.entities[args[1]].moveBy(args[2], args[3]);
                if (args[5] == 0)
                {
                    GameScene.getInstance();
                    GameScene.centerCamera(world.entities[args[1]].posX, world.entities[args[1]].posY);
                }
                args[0]--;
                if (args[0] <= 0)
                {
                    if (args[4] != -1)
                    {
                        world.entities[args[1]].setAction(4);
                    }
                    advance();
                }
                break;

            }// end case
            case 33:
            {
                // Waits for the animation to stop, then sets the flag back to true before
                // advancing, so it is true when the next row starts.
                if (!MainCanvas.getInstance().animating)
                {
                    MainCanvas.getInstance().animating = true;
                    advance();
                }
                break;

            }// end case
            // Plain wait of args[0] frames; a count of 0 or less ends on the first tick.
            case 39:
            {
                args[0]--;
                if (args[0] <= 0)
                {
                    advance();
                }
                break;

            }// end case
            case 41:
            {
                // Eases the camera toward (args[1], args[2]) by the remaining distance over the
                // frames left, the same division used for actor moves; the clamp below can keep it
                // short of a target outside the map.
                args[3] = (args[1] - GameScene.cameraX) / args[0];
                args[4] = (args[2] - GameScene.cameraY) / args[0];
                GameScene.cameraX += args[3];
                GameScene.cameraY += args[4];
                GameScene.cameraX = GameScene.cameraX < 0 ? 0 : (GameScene.cameraX > TileMap.getInstance().pixelWidth - 320) ? (((TileMap.getInstance().pixelWidth - 320) > 0) ? (TileMap.getInstance().pixelWidth - 320) : 0) : GameScene.cameraX;
                GameScene.cameraY = GameScene.cameraY < 0 ? 0 : (GameScene.cameraY > TileMap.getInstance().pixelHeight - 240) ? (((TileMap.getInstance().pixelHeight - 240) > 0) ? (TileMap.getInstance().pixelHeight - 240) : 0) : GameScene.cameraY;
                args[0]--;
                if (args[0] <= 0)
                {
                    advance();
                }
                break;

            }// end case
            // While the message is shown, waits for key code 16 to close it. Otherwise the save is
            // tried: on success a message is shown and later ticks wait for the key while
            // messageVisible is true, and on failure the save is tried again next frame.
            case 79:
            {
                if (GameScene.messageVisible)
                {
                    if (MainCanvas.consumeKey(16))
                    {
                        GameScene.messageVisible = false;
                        advance();
                    }
                    break;
                }
                else if (Assets.getInstance().saveGame("tianzi_l1"))
                {
                    Hud.getInstance().showMessage(-7, "存档成功!".toCharArray());
                    break;
                }
                else
                {
                    break;
                }
            }// end case
            // Waits for the money notice shown by step to close.
            case 46:
            {
                if (!GameScene.messageVisible)
                {
                    advance();
                }
                break;

            }// end case
            // Waits for the removal notice shown by step to close.
            case 98:
            {
                if (!GameScene.messageVisible)
                {
                    advance();
                }
                break;

            }// end case
            case 92:{
                if (MainCanvas.consumeKey(768) && GameScene.shakeLevel<2){
                    GameScene.shakeLevel= 2;
                    GameScene.getInstance().textCharsShown=(short)GameScene.getInstance().textChars.length;
                    GameScene.getInstance().animFrame= (short)(((Image) null).getWidth()-320);
                    GameScene.getInstance().cutsceneActor.posX=160;
                }
                break;
            }
        }

    }

    /**
     * Loads the scene's strings before its rows, from /s/d<id>.hy and /s/e<id>.hy; scene 12, for
     * example, reads /s/d12.hy and then /s/e12.hy.
     */
    public final void loadScene(int sceneId)
    {
        loadStrings((new StringBuffer().append("d").append(sceneId)).toString());
        loadScript((new StringBuffer().append("e").append(sceneId)).toString());
    }

    /**
     * Reads three tables from /s/n.hy in a fixed order: labels, the string groups, then strings.
     * Each count is one unsigned byte, so each table and each group holds 0 to 255 entries, and
     * each string is read with readUTF. An IOException is caught and ignored, leaving the tables
     * read so far in place.
     */
    public static void loadTables()
    {
        try
        {
            // The String class is used only to reach getResourceAsStream; the absolute path
            // resolves from the resource root.
            DataInputStream dataInputStream = new DataInputStream("/s/".getClass().getResourceAsStream("/s/n.hy"));
            labels = new String[dataInputStream.readUnsignedByte()];
            for (int i = 0; i < labels.length; i++)
            {
                labels[i] = dataInputStream.readUTF();
            }
            // Each group has its own count byte followed by that many strings.
            stringGroups = new String[dataInputStream.readUnsignedByte()][];
            for (short i = 0; i < stringGroups.length; i++)
            {
                stringGroups[i] = new String[dataInputStream.readUnsignedByte()];
                for (int j = 0; j < stringGroups[i].length; j++)
                {
                    stringGroups[i][j] = dataInputStream.readUTF();
                }

            }

            strings = new String[dataInputStream.readUnsignedByte()];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * Per-scene strings: a four-byte count followed by that many readUTF strings; message and
     * choice rows index into this array.
     */
    private void loadStrings(String nameString)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer().append("/s/").append(nameString).append(".hy").toString())));
            int i = dataInputStream.readInt();
            entries = new String[i];
            for (int j = 0; j < i; j++)
            {
                entries[j] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * Rows are stored as a four-byte row count, then for each row one unsigned length byte (0 to
     * 255) followed by that many signed bytes.
     */
    private void loadScript(String nameString)
    {
        // Set before reading so the first advance after a load starts at row 0.
        scriptPos = -1;
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer().append("/s/").append(nameString).append(".hy").toString())));
            script = new byte[dis.readInt()][];
            for (int i = 0; i < script.length; i++)
            {
                script[i] = new byte[dis.readUnsignedByte()];
                for (int j = 0; j < script[i].length; j++)
                {
                    script[i][j] = dis.readByte();
                }

            }

            dis.close();
            System.gc();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * Jumps to the first opcode 35 row for this event whose condition pairs all match Assets.taskDone.
     * Byte 2 holds the pair count and the pairs (var index, value) start at byte 3. Nothing
     * happens if no row matches.
     */
    public final void triggerEvent(byte eventId)
    {
        // The jump lands on the row after the header because advance adds one. Example: a row 35,
        // 4, 2, 7, 1, 9, 0 fires for event 4 only when taskDone[7] is 1 and taskDone[9] is 0.
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] == 35 && script[i][1] == eventId)
            {
                int cond = 1;
                for (int m = 0; m < script[i][2]; m++)
                {
                    if (Assets.taskDone[script[i][(m << 1) + 3]] != script[i][(m << 1) + 4])
                    {
                        cond = 0;
                        break;
                    }
                }
                if (cond != 0)
                {
                    scriptPos = i;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Picks the first opcode 37 row for this stage whose condition holds and continues after it;
     * later rows are tried only when earlier ones fail, so a default row hides every row placed
     * after it. Byte 2 equal to -1 selects a range test chosen by byte 7, any other value an exact
     * test chosen by byte 4. With no match nothing changes.
     */
    public final void jumpConditional(byte stageId)
    {
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] != 37 || script[i][1] != stageId)
            {
                continue;
            }
            if (script[i][2] == -1)
            {
                switch (script[i][7])
                {
                    case 0:
                    {
                        // Mode 0 treats (task, value) pairs as ordered and accepts currentTask's
                        // state strictly between (byte 3, byte 4) and (byte 5, byte 6); -1 is
                        // rejected only for the two edge tasks. Example: bounds (2, 5) and (4, 1)
                        // accept task 2 at 6, task 3 at any value and task 4 at 0.
                        if (currentTask == script[i][3] && Assets.taskDone[currentTask] > script[i][4] && Assets.taskDone[currentTask] != -1)
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        if (currentTask == script[i][5] && Assets.taskDone[currentTask] < script[i][6] && Assets.taskDone[currentTask] != -1)
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        if (currentTask > script[i][3] && currentTask < script[i][5])
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        break;
                    }// case 0
                    case 1:
                    {
                        // Mode 1 tests one variable, byte 3, strictly between byte 4 and byte 6,
                        // regardless of currentTask.
                        byte varIndex = script[i][3];
                        if (Assets.taskDone[varIndex] > script[i][4] && Assets.taskDone[varIndex] < script[i][6])
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        break;
                    }// case 1
                }// end switch
            }
            else
            {
                switch (script[i][4])
                {
                    case 0:
                    {
                        // Exact mode 0 needs currentTask to be byte 2 with the value byte 3.
                        if (currentTask == script[i][2] && Assets.taskDone[currentTask] == script[i][3])
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        // A row with bytes 2 and 3 both 0 matches whatever the state, acting as
                        // the default.
                        if (script[i][2] == 0 && script[i][3] == 0)
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        break;
                    }// case 0
                    case 1:
                    {
                        // Exact mode 1 tests variable byte 2 against byte 3 without looking at
                        // currentTask.
                        byte varIndex = script[i][2];
                        if (Assets.taskDone[varIndex] == script[i][3])
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        if (script[i][2] == 0 && script[i][3] == 0)
                        {
                            scriptPos = i;
                            advance();
                            return;
                        }
                        break;
                    }// case 1
                }// end switch
            }
        }
    }

    /**
     * First table read by loadTables, up to 255 strings.
     */
    public static String[] labels;
    /**
     * Frame total and entity indices recorded by spawnActors: slot 0 is twice the animation's
     * frame count, the rest the entity index of each listed actor.
     */
    private int[] spawnArgs;

    /**
     * Starts the current row. Rows that finish at once call advance so run's loop moves on; rows
     * that need time store their state in args and call suspend; a few call halt or jump
     * elsewhere. Operands come from fixed byte positions in the row, with coordinates and larger
     * values built from two bytes.
     */
    private void step(){
        switch (script[scriptPos][0])
        {
            case 30:
            {
                // the condition pairs are read but not used
                byte[][] pairs = new byte[script[scriptPos][3]][2];
                for (int i = 0; i < script[scriptPos][3]; i++)
                {
                    pairs[i][0] = script[scriptPos][4 + (i << 1)];
                    pairs[i][1] = script[scriptPos][5 + (i << 1)];
                }
                // After the pair count n in byte 3 come posX in bytes 2n+4 and 2n+5, posY in 2n+6
                // and 2n+7, and the start action in 2n+8. Example: n = 2 puts posX in bytes 8 and
                // 9, posY in 10 and 11 and the action in 12.
                changeMap(script[scriptPos][1], script[scriptPos][2], ImageLoader.combineBytes(script[scriptPos][(script[scriptPos][3] << 1) + 4], script[scriptPos][(script[scriptPos][3] << 1) + 5]), ImageLoader.combineBytes(script[scriptPos][(script[scriptPos][3] << 1) + 6], script[scriptPos][(script[scriptPos][3] << 1) + 7]), script[scriptPos][(script[scriptPos][3] << 1) + 8]);
                return;
            }
            case 39:
            {
                // Waits byte 1 frames, 0 to 127 since the byte is signed; executeOp counts them
                // down.
                args[0] = script[scriptPos][1];
                suspend();
                return;
            }
            case 41:
            {
                // centredX and centredY are the actor position minus half the view (160, 120), and
                // another (160, 120) is subtracted again below; both subtractions are kept as written.
                int actorIndex = findActorIndex(script[scriptPos][1]);
                // Example: an actor at x 500 gives centredX 340, and the camera target below
                // becomes 180 before clamping.
                int centredX = (world.entities[actorIndex].posX - 160);
                int centredY = (world.entities[actorIndex].posY - 120);
                byte frames = script[scriptPos][2];
                // A frame count of 0 places the camera at once; any other count eases it there
                // over that many frames in executeOp.
                if (frames == 0)
                {
                    GameScene.cameraX = centredX - 160;
                    GameScene.cameraY = centredY - 120;
                    GameScene.cameraX = GameScene.cameraX < 0 ? 0 : (GameScene.cameraX > TileMap.getInstance().pixelWidth - 320 && (TileMap.getInstance().pixelWidth - 320) >= 0) ? (TileMap.getInstance().pixelWidth - 320) : GameScene.cameraX;
                    GameScene.cameraY = GameScene.cameraY < 0 ? 0 : (GameScene.cameraY > TileMap.getInstance().pixelHeight - 240 && (TileMap.getInstance().pixelHeight - 240) >= 0) ? (TileMap.getInstance().pixelHeight - 240) : GameScene.cameraY;
                    advance();
                }
                else
                {
                    args[1] = centredX - 160;
                    args[2] = centredY - 120;
                    args[0] = frames;
                    suspend();
                }
                return;
            }
            case 31:
            {
                // Per-frame pan in bytes 1 and 2 and the frame count in byte 3, each a signed
                // byte.
                args[1] = script[scriptPos][1];
                args[2] = script[scriptPos][2];
                args[0] = script[scriptPos][3];
                suspend();
                return;
            }
            case 33:
            {
                // The matching executeOp case advances once the animation stops.
                MainCanvas.getInstance().startAnimation(script[scriptPos][1]);
                suspend();
                return;
            }
            case 76:
            {
                // Sets up a battle and hands control to scene state 3; the script halts on this
                // row and stays there until moved from outside.
                FlowController.getInstance().setEnemyGroup(script[scriptPos][1], script[scriptPos][2], script[scriptPos][3], script[scriptPos][4]);
                FlowController.getInstance().subState = 0;
                FlowController.getInstance().state = 0;
                GameScene.getInstance().setSceneState(3);
                halt();
                return;
            }
            case 106:
            {
                // executeOp has no opcode 106 case, so the row stays parked until an outside call
                // moves the script.
                FlowController.getInstance().startTransition(script[scriptPos][1],1);
                suspend();
                return;
            }case 101:
        {
            // Byte 1 is the mission count and byte 2 the mission id; each mission entry gets its
            // id from byte 3 onward and a second value of 0.
            FlowController.missions = null;
            FlowController.missionId = script[scriptPos][2];
            FlowController.missions = new byte[script[scriptPos][1]][2];
            for (int i = 0; i < script[scriptPos][1]; i++)
            {
                FlowController.missions[i][0] = script[scriptPos][3 + i];
                FlowController.missions[i][1] = 0;
            }
            advance();
            return;
        }
            case 108:
            {
                FlowController.getInstance().setLootOptions(script[scriptPos][1], script[scriptPos][2],script[scriptPos][3]);
                advance();
                return;
            }
            case 90:
            {
                FlowController.scriptBattleMode = script[scriptPos][1];
                advance();
                return;
            }
            case 15:
            {
                // Actor ids -2 and -3 also hide the flying image while shadow mode is on.
                byte actorId = script[scriptPos][1];
                args[0] = findActorIndex(actorId);
                world.entities[args[0]].hidden = true;
                if ((actorId == -2 || actorId == -3) && Army.shadowMode)
                {
                    Army.flyImage.hidden = true;
                }
                advance();
                return;
            }
            case 77:
            {
                byte level;
                // Level -1 clears the meter; any other level restarts it at that level.
                if ((level = script[scriptPos][1]) != -1)
                {
                    ComboMeter.stop();
                    ComboMeter.play(level);
                }
                else
                {
                    ComboMeter.clear();
                }
                advance();
                return;
            }
            case 49:
            {
                // Every squad member is placed on the same point, built from bytes 1 to 4, and
                // given animation byte 5.
                for (byte i = 0; i < Army.squadIds.length; i++)
                {
                    Army.units[Army.squadIds[i]].setPosition(ImageLoader.combineBytes(script[scriptPos][1], script[scriptPos][2]), ImageLoader.combineBytes(script[scriptPos][3], script[scriptPos][4]));
                    Army.units[Army.squadIds[i]].setAnimation(script[scriptPos][5]);
                }
                advance();
                return;
            }
            case 36:
            {
                // A byte 3 of 0 also makes this variable the current task used by the opcode 30
                // and 37 matching.
                if (script[scriptPos][3] == 0)
                {
                    currentTask = script[scriptPos][1];
                }
                Assets.taskDone[script[scriptPos][1]] = script[scriptPos][2];
                advance();
                return;
            }
            case 9:
            {
                // Byte 2 sets both direction and animation; a byte 3 of 0 centres the camera on
                // the actor.
                args[0] = findActorIndex(script[scriptPos][1]);
                world.entities[args[0]].setDirection(script[scriptPos][2]);
                world.entities[args[0]].setAnimation(script[scriptPos][2]);
                if (script[scriptPos][3] == 0)
                {
                    GameScene.getInstance();
                    GameScene.centerCamera(world.entities[args[0]].posX, world.entities[args[0]].posY);
                }
                world.entities[args[0]].setVisible(true);
                advance();
                return;
            }
            // Byte 7 is the frame count: 0 places the actor at once on the point in bytes 2 to 5,
            // any other value moves it there over that many frames through executeOp. Byte 6 is an
            // action tag, -1 for none, and a byte 8 of 0 makes the camera follow.
            case 10:
            {
                args[1] = findActorIndex(script[scriptPos][1]);
                world.entities[args[1]].setVisible(true);
                if ((script[scriptPos][1] == -2 || script[scriptPos][1] == -3) && Army.shadowMode)
                {
                    Army.flyImage.setVisible(true);
                }
                if (script[scriptPos][7] == 0)
                {
                    world.entities[args[1]].setPosition(ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]), ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]));
                    if (script[scriptPos][6] != -1)
                    {
                        world.entities[args[1]].setAction(4, script[scriptPos][6]);
                    }
                    world.entities[args[1]].frameCounter = 0;
                    if (script[scriptPos][8] == 0)
                    {
                        GameScene.getInstance();
                        GameScene.centerCamera(ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]), ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]));
                    }
                    advance();
                }
                else
                {
                    // args layout for the timed move: 0 frames left, 1 entity index, 2 and 3 the
                    // target, 4 the action tag, 5 the camera flag.
                    args[2] = ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]);
                    args[3] = ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]);
                    args[4] = script[scriptPos][6];
                    args[0] = script[scriptPos][7];
                    args[5] = script[scriptPos][8];
                    if (script[scriptPos][6] != -1)
                    {
                        world.entities[args[1]].setAction(5, script[scriptPos][6]);
                    }
                    world.entities[args[1]].frameCounter = 0;
                    suspend();
                }
                return;
            }
            case 13:
            {
                // playAnimation puts the shared effect sprite over the actor; executeOp waits for
                // it to finish.
                playAnimation(script[scriptPos][1], script[scriptPos][2]);
                GameScene.subSceneActive = true;
                suspend();
                return;
            }
            case 32:
            {
                // Same args layout as opcode 10's timed move, except that 2 and 3 are a per-frame
                // step rather than a target.
                args[1] = findActorIndex(script[scriptPos][1]);
                args[2] = script[scriptPos][2];
                args[3] = script[scriptPos][3];
                args[4] = script[scriptPos][4];
                args[0] = script[scriptPos][5];
                args[5] = script[scriptPos][6];
                if (script[scriptPos][4] != -1)
                {
                    world.entities[args[1]].setAction(5, script[scriptPos][4]);
                }
                world.entities[args[1]].setVisible(true);
                suspend();
                return;
            }
            case 17:
            {
                Army.getInstance().addMember(script[scriptPos][1]);
                world.entities[findActorIndex(script[scriptPos][1])].setVisible(true);
                advance();
                return;
            }
            case 18:
            {
                Army.getInstance();
                Army.removeMember(script[scriptPos][1]);
                // A byte 2 of 0 keeps the removed member visible; any other value hides it.
                world.entities[findActorIndex(script[scriptPos][1])].setVisible(script[scriptPos][2] == 0);
                Army.getInstance().initRotation();
                advance();
                return;
            }
            case 1:
            {
                // Centres the view on the point in bytes 1 to 4 and redraws the map there at once.
                // Example: with a 960 pixel wide map, x 900 gives 740, clamped to 640; x 100 gives
                // -60, clamped to 0.
                int x = ImageLoader.combineBytes(script[scriptPos][1], script[scriptPos][2]);
                int y = ImageLoader.combineBytes(script[scriptPos][3], script[scriptPos][4]);
                GameScene.cameraX = x - 160;
                GameScene.cameraY = y - 120;
                GameScene.cameraX = (GameScene.cameraX >= 0 && (TileMap.getInstance().pixelWidth - 320) >= 0) ? ((GameScene.cameraX > TileMap.getInstance().pixelWidth - 320 && (TileMap.getInstance().pixelWidth - 320) >= 0) ? (TileMap.getInstance().pixelWidth - 320) : GameScene.cameraX) : 0;
                GameScene.cameraY = GameScene.cameraY < 0 ? 0 : (GameScene.cameraY > TileMap.getInstance().pixelHeight - 240 && (TileMap.getInstance().pixelHeight - 240) >= 0) ? (TileMap.getInstance().pixelHeight - 240) : GameScene.cameraY;
                TileMap.getInstance().redrawAt(GameScene.cameraX, GameScene.cameraY);
                advance();
                return;
            }
            case 6:
            {
                // Starts a return: endScene later looks for the opcode 7 row numbered by returnId,
                // which treasure removals count up from 0.
                returnId = 0;
                pendingReturn = true;
                advance();
                return;
            }
            case 8:
            {
                // Continues after the opcode 8 row for this variable whose byte 2 equals its
                // current value; if none matches, scriptPos is left as it is.
                jumpIfVar(script[scriptPos][1]);
                return;
            }
            case 74:
            {
                return;
            }
            case 94:
            {
                jumpIfSwitch(script[scriptPos][1]);
                return;
            }
            case 105:
            {
                // Mode -1 ends the transition, 1 starts one and continues, and 2 starts one from
                // fadeAlpha 0 and parks the row; executeOp has no opcode 105 case.
                GameScene.transitionMode = script[scriptPos][1];
                switch (GameScene.transitionMode)
                {
                    case -1:
                    {
                        GameScene.getInstance().transitionActive = false;
                        advance();
                        break;
                    }// case -1
                    case 1:
                    {
                        GameScene.getInstance().transitionActive = true;
                        GameScene.getInstance().transitionColor = ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]);
                        GameScene.getInstance().transitionStep = ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]);
                        advance();
                        break;
                    }// case 1
                    case 2:
                    {
                        GameScene.getInstance().fadeAlpha = 0;
                        GameScene.getInstance().transitionActive = true;
                        GameScene.getInstance().transitionColor = ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]);
                        GameScene.getInstance().transitionStep = ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]);
                        suspend();
                        break;
                    }// case 2
                }// end switch
                return;
            }
            case 58:
            {
                GameScene.getInstance().setParticleType(script[scriptPos][1]);
                advance();
                return;
            }
            case 46:
            {
                // Kind 0 takes money away and kind 1 adds it, the amount built from bytes 2 and 3;
                // either way the row waits in executeOp until the notice closes.
                byte kind = script[scriptPos][1];
                int amount = ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]);
                switch (kind)
                {
                    case 0:
                    {
                        Army.getInstance();
                        Army.addMoney(-amount);
                        Hud.getInstance().showTwoLines("\u5931\u53bb\u91d1\u94b1:", new StringBuffer().append("").append(amount).toString());
                        break;
                    }
                    case 1:
                    {
                        Army.getInstance();
                        Army.addMoney(amount);
                        Hud.getInstance().showTwoLines("\u83b7\u5f97\u91d1\u94b1:", new StringBuffer().append("").append(amount).toString());
                        break;
                    }
                }
                suspend();
                return;
            }
            case 98:
            {
                // Kind 0 removes treasure and kind 1 bag items; only treasure removals count
                // toward returnId.
                byte kind = script[scriptPos][1];
                byte id = script[scriptPos][2];
                byte amount = script[scriptPos][3];
                switch (kind)
                {
                    case 0:
                    {
                        Army.getInstance().removeEntry(Army.treasures, id, amount, 1, false);
                        Hud.getInstance().showNotice(2, 62, 1, id, amount);
                        if (pendingReturn)
                        {
                            returnId++;
                        }
                        break;
                    }
                    case 1:
                    {
                        Army.getInstance().removeEntry(Army.bagItems, id, amount, 0, false);
                        Hud.getInstance().showNotice(2, 63, 1, id, amount);
                        break;
                    }
                }
                suspend();
                return;
            }
            case 5:
            {
                // Kind 0 adds an item, sent to treasures when column 1 of its stats is -1 and to
                // the bag otherwise; kinds 1 to 4 change equipment, counters, recent records or
                // steps instead.
                byte kind = script[scriptPos][1];
                byte id = script[scriptPos][2];
                byte amount = script[scriptPos][3];
                switch (kind)
                {
                    case 0:
                    {
                        if (Assets.itemStats[id][1] == -1)
                        {
                            Hud.getInstance().showNotice(2, 61, 1, id, amount);
                            Army.getInstance();
                            Army.addEntry(Army.treasures, id, amount, 1);
                        }
                        else
                        {
                            Hud.getInstance().showNotice(2, 54, 1, id, amount);
                            Army.getInstance();
                            Army.addEntry(Army.bagItems, id, amount, 0);
                        }
                        suspend();
                        return;
                    }
                    case 1:
                    {
                        Hud.getInstance().showNotice(2, 64, 2, id, amount);
                        GameView.getInstance();
                        GameView.resetEquipment(0, 3, 4);
                        break;
                    }
                    case 2:
                    {
                        Army.getInstance();
                        Army.addCounter(id, amount);
                        break;
                    }
                    case 3:
                    {
                        Army.pushRecent(id);
                        break;
                    }
                    case 4:
                    {
                        Army.getInstance();
                        Army.setStep(id, amount);
                        break;
                    }
                }
                suspend();
                return;
            }
            case 3:
            {
                // Byte 1 is the animation, byte 2 the actor count, and the actor ids follow from
                // byte 3.
                byte animId = script[scriptPos][1];
                byte[] actorIds = new byte[script[scriptPos][2]];
                for (int j = 0; j < actorIds.length; j++)
                {
                    actorIds[j] = script[scriptPos][j + 3];
                }
                spawnActors(actorIds, animId);
                return;
            }
            case 45:
            {
                // Raises the variable by one; as a byte it wraps from 127 to -128.
                Assets.taskDone[script[scriptPos][1]]++;

                advance();
                return;
            }
            case 11:
            {
                // Relative jump: byte 1 is added to the row index and advance adds one more.
                // Example: at row 20, a byte 1 of 5 continues at row 26 and -3 continues at row
                // 18.
                scriptPos += script[scriptPos][1];
                advance();
                return;
            }
            case 40:
            {
                // Byte 1 is the member count and the ids follow from byte 2.
                byte[] team = new byte[script[scriptPos][1]];
                for (byte j = 0; j < team.length; j++)
                {
                    team[j] = script[scriptPos][2 + j];
                }
                Army.getInstance().setTeam(team);
                advance();
                return;
            }
            case 62:
            {
                // executeOp keeps the row parked while the skip request stands.
                GameScene.getInstance().requestSkip();
                suspend();
                return;
            }
            case 73:
            {
                // Opens the slot screen in scene state 5 and parks the row; executeOp has no
                // opcode 73 case.
                GameView.getInstance().setSlotChoice(script[scriptPos][1]);
                GameView.getInstance().loadSlots();
                GameView.getInstance().setPendingAction(0);
                GameScene.getInstance().setSceneState(5);
                suspend();
                return;
            }
            case 60:
            {
                // Mode -1 stops shaking, 1 starts it and continues, and 2 starts a timed shake
                // with its length in args[3] and parks the row.
                args[0] = script[scriptPos][1];
                switch (args[0])
                {
                    case -1:
                    {
                        GameScene.shaking = false;
                        advance();
                        return;
                    }// case -1
                    case 1:
                    {
                        GameScene.shaking = true;
                        advance();
                        break;
                    }// case 1
                    case 2:
                    {
                        GameScene.shaking = true;
                        GameScene.shakeTimed = true;
                        args[3] = script[scriptPos][2];
                        suspend();
                        return;
                    }// case 2
                }// end switch

                return;
            }
            case 4:
            {
                // Ends the scene, or continues at a return point when one is pending.
                endScene();
                return;
            }
            case 2:
            {
                byte speaker = script[scriptPos][1];
                // The mask reads the string index as unsigned, 0 to 255.
                String s = entries[script[scriptPos][2] & 0xFF];
                byte animId = script[scriptPos][4];
                byte animMode = script[scriptPos][5];
                // Some speakers get a background image: 32 and 37 share one, 33 and 34 another,
                // and 1 and -2 use their own id in the path.
                switch (speaker){
                    case 32:case 37:{
                    Hud.background = ImageLoader.loadImage("/u/32");
                    break;
                }
                    case 33:case 34:{
                    Hud.background = ImageLoader.loadImage("/u/33");
                    break;
                }
                    case 1:{
                        Hud.background = ImageLoader.loadImage("/u/"+speaker);
                        break;
                    }
                    case -2:{
                        Hud.background = ImageLoader.loadImage("/u/"+speaker);
                        break;
                    }
                }
                // In play mode 0, animMode 1 plays the speaker animation and 2 also marks the sub
                // scene active, which executeOp clears when the message ends.
                if (GameScene.getInstance().playMode == 0)
                {
                    if (animId != -1)
                    {
                        switch (animMode)
                        {
                            case 1:
                            {
                                playAnimation(speaker, animId);
                                break;
                            }
                            case 2:
                            {
                                playAnimation(speaker, animId);
                                GameScene.subSceneActive = true;
                                break;
                            }

                        }

                    }
                }
                else
                {
                    switch (speaker){
                        case 32:case 37:{
                            Hud.background = ImageLoader.loadImage("/u/32");
                            break;
                        }
                        case 33:case 34:{
                            Hud.background = ImageLoader.loadImage("/u/33");
                            break;
                        }
                        case 1:{
                            Hud.background = ImageLoader.loadImage("/u/"+speaker);
                            break;
                        }
                        case -2:{
                            Hud.background = ImageLoader.loadImage("/u/"+speaker);
                            break;
                        }
                    }
                }
                // The row waits in executeOp until the message is no longer visible.
                Hud.getInstance().showMessage(speaker, s.toCharArray());
                suspend();
                return;
            }
            case 109:{
                pushRecord(script[scriptPos][1]);
                advance();
                break;
            }
            case 51:{
                // collect the commands up to the next 52 as a batch
                byte capacity = 20;
                // Buffers are kept while an earlier batch has not been dropped, so new rows fill
                // free slots beside older ones.
                if (pendingOps == null)
                {
                    pendingOps = new int[capacity][10];
                    pendingCodes = new byte[capacity];
                }
                int k;
                // Each row up to the closing opcode 52 is started by step at once; a row that
                // parks is copied into the first slot whose counter is 0, and a row that finishes
                // at once just advances. Twenty slots exist, so a parked row finding no free slot
                // is not stored.
                for (k = scriptPos + 1; script[k][0] != 52; ++k)
                {
                    scriptPos = k;
                    this.step();
                    // running is still true here when the row parked; its args, including the
                    // frame counter in slot 0, are copied by value.
                    if (running)
                    {
                        for (byte i = 0; i < pendingOps.length; i++)
                        {
                            if (pendingOps[i][0] == 0)
                            {
                                pendingCodes[i] = script[scriptPos][0];
                                for (byte j = 0; j < 10; j++)
                                {
                                    pendingOps[i][j] = args[j];
                                }
                                break;
                            }
                        }
                    }
                }
                // pendingCount covers slots up to the last one in use, so replay does not scan
                // empty slots after it.
                for (byte i = (byte) (pendingOps.length - 1); i >= 0; i--)
                {
                    if (pendingOps[i][0] != 0)
                    {
                        pendingCount = (i + 1);
                        break;
                    }
                }
                // Points just before the opcode 52 row so advance lands on it and the next pass of
                // run's loop starts it.
                scriptPos = k - 1;

                advance();

                return;
            }
            // Closes a batch. batchMode 0 pauses stepping until the batch finishes; batchMode 1 keeps
            // stepping so the instructions after the batch run alongside it.
            case 52:{
                // Byte 1 is the batch mode; scriptPos moves past the row without advance, so no
                // scene state is set here.
                batchMode = script[scriptPos][1];
                batching = true;
                scriptPos++;
                if (batchMode == 0)
                {
                    proceed = false;
                }
                else if (batchMode == 1)
                {
                    proceed = true;
                }

                return;
            }
            case 113:
            {
                // Byte 1 is the equipment slot and byte 2 a level; both branches use the slot's
                // current level in column 2. The upper record name is pushed when that level is
                // one below the limit in column 8 of levelTable, the lower one at level 0, and
                // then the level goes up by one. Example: limit 5 and level 4 push the upper name,
                // apply level 4 and leave 5.
                if (script[scriptPos][2] - Army.equipment[0][script[scriptPos][1]][2] == 0)
                {
                    if (Army.equipment[0][script[scriptPos][1]][2] == Assets.levelTable[script[scriptPos][1]][8] - 1)
                    {
                        Army.pushRecent(GameView.getInstance().nameIds[script[scriptPos][1]][1]);
                    }
                    else if (script[scriptPos][2] == 0)
                    {
                        Army.pushRecent(GameView.getInstance().nameIds[script[scriptPos][1]][0]);
                    }
                    Army.getInstance().applyEffect(script[scriptPos][1], script[scriptPos][2]);
                    Army.equipment[0][script[scriptPos][1]][2]++;
                }
                else
                {
                    if (Army.equipment[0][script[scriptPos][1]][2] == Assets.levelTable[script[scriptPos][1]][8] - 1)
                    {
                        Army.pushRecent(GameView.getInstance().nameIds[script[scriptPos][1]][1]);
                    }
                    else if (Army.equipment[0][script[scriptPos][1]][2] == 0)
                    {
                        Army.pushRecent(GameView.getInstance().nameIds[script[scriptPos][1]][0]);
                    }
                    Army.getInstance().applyEffect(script[scriptPos][1], Army.equipment[0][script[scriptPos][1]][2]);
                    Army.equipment[0][script[scriptPos][1]][2]++;
                }
                GameView.getInstance().featureOpen = true;
                advance();
                return;
            }
            case 70:{
                // 0 turns the flash on with border mode byte 2; 1 turns it off and resets
                // animFrame.
                switch (script[scriptPos][1]){
                    case 0:{
                        GameScene.getInstance().flashActive =true;
                        GameScene.getInstance().borderMode =script[scriptPos][2];
                        break;
                    }
                    case 1:{
                        GameScene.getInstance().flashActive =false;
                        GameScene.getInstance().animFrame=0;
                        break;
                    }
                }
                advance();
                return;
            }
            case 71:
            {
                // Byte 1 is the speaker, byte 2 the option count, byte 3 the choice id that
                // jumpToOption matches, and each option's string index is built from bytes 4+2i
                // and 5+2i.
                Hud.getInstance().selectedOption = 1;
                Hud.choiceId = script[scriptPos][3];
                byte speaker = script[scriptPos][1];
                String[] options = new String[script[scriptPos][2]];
                for (short i = 0; i < options.length; i++)
                {
                    int index = ImageLoader.combineBytes(script[scriptPos][4 + (i << 1)], script[scriptPos][5 + (i << 1)]);
                    options[i] = entries[index];
                }
                byte style;
                switch (speaker)
                {
                    // Speaker -7 uses style 2 and no animation; any other speaker is its own style
                    // and plays animation 0.
                    case -7:
                        style = 2;
                        break;
                    default:
                        style = speaker;
                        playAnimation(speaker, (byte) 0);
                        break;
                }
                Hud.getInstance().setOptions(style, speaker, options);
                suspend();
                return;
            }
            case 78:
            {
                // findNpcIndex falls back to entity 0 when no NPC has this id.
                args[0] = findNpcIndex(script[scriptPos][1]);
                if(script[scriptPos][2] == 0){
                    world.entities[args[0]].hidden =true;
                }else {
                    world.entities[args[0]].hidden =false;
                }
                advance();
                return;
            }
            case 79:
            {
                // Parks the row; executeOp saves the game and then waits for the confirmation to
                // be closed.
                suspend();
                return;
            }
            case 92:
            {
                advance();
                return;
            }
            case 103:
            {
                byte cutsceneId = script[scriptPos][1];
                byte animId = script[scriptPos][2];
                // A byte 3 of -1 closes the cutscene; otherwise the sprite /u/sp<id> is loaded,
                // centred at (160, 120) in the 320 by 240 view, and the row parks.
                if (script[scriptPos][3] == -1)
                {
                    GameScene.cutsceneOpen = false;
                    GameScene.getInstance().cutsceneActor = null;
                    advance();
                }
                else
                {
                    GameScene.getInstance().cutsceneActor = FrameSprite.loadBytes((new StringBuffer().append("/u/sp").append(cutsceneId)).toString());
                    GameScene.getInstance().cutsceneActor.setAnimation(animId);
                    GameScene.getInstance().cutsceneActor.setPosition(160, 120);
                    GameScene.getInstance().cutsceneActor.setVisible(true);
                    GameScene.getInstance().cutsceneId = cutsceneId;
                    GameScene.getInstance().animFrame = 0;
                    GameScene.cutsceneOpen = true;
                    suspend();
                }
                return;
            }

            case 91:
            {
                switch (script[scriptPos][1])
                {
                    case 1:
                    {
                        // The shop opens only when the first cooldown is 0 or more; otherwise the
                        // row continues at once.
                        if (ShopCanvas.cooldowns[0] >= 0)
                        {
                            ShopCanvas.getInstance().startSession(ShopCanvas.getInstance().defaultItem, 2);
                            GameScene.getInstance().setSceneState(7);
                            suspend();
                        }
                        else
                        {
                            advance();
                        }
                        break;
                    }
                }
                return;
            }
            case 95:
            {
                ComboMeter.stop();
                ComboMeter.play(0);
                switch (script[scriptPos][1])
                {
                    case 1:
                    {
                        // Mode 1 shows the story text; with other modes textChars keeps its
                        // earlier content.
                        GameScene.getInstance().textChars = GameScene.getInstance().storyText.toCharArray();
                        break;
                    }
                    // case 1

                }
                GameScene.getInstance().textVisible = true;
                suspend();
                return;
            }
            case 93:
            {
                switch (script[scriptPos][1])
                {
                    case 0:
                    {
                        MainCanvas.getInstance().setScreen(HudPanel.getInstance());
                        break;
                    }
                }
                // case 0

                suspend();
                return;
            }
            case 82:
            {
                jumpIfMoney(script[scriptPos][1], script[scriptPos][2], script[scriptPos][3]);
                return;
            }
            case 83:
            {
                jumpIfCounter(script[scriptPos][1], script[scriptPos][2]);
                return;
            }
            case 50:
            {
                // Returns to the HUD panel, stops the flash and resets the meter, then halts the
                // script.
                MainCanvas.getInstance().setScreen(HudPanel.getInstance());
                GameScene.getInstance().flashActive = false;
                ComboMeter.stop();
                ComboMeter.play(0);
                halt();
                return;
            }
            case 84:
            {
                switch (script[scriptPos][1])
                {
                    // 0 enables shadow mode and -1 disables it, each only when not already in that
                    // mode.
                    case 0:
                    {
                        if (!Army.shadowMode)
                        {
                            Army.getInstance();
                            Army.enableShadow();
                        }


                        break;
                    }// case 0
                    case -1:
                    {
                        if (Army.shadowMode)
                        {
                            Army.getInstance();
                            Army.disableShadow();
                        }
                        break;
                    }// case -1
                }// end switch
                advance();
                return;
            }
            case 42:
            {
                // runEffect advances on success; when no active entity has the owner id it returns
                // without advancing.
                runEffect(script[scriptPos][1], ImageLoader.combineBytes(script[scriptPos][2], script[scriptPos][3]), ImageLoader.combineBytes(script[scriptPos][4], script[scriptPos][5]), script[scriptPos][6], script[scriptPos][7]);
                return;
            }
            case 63:
            {
                // Applies to every NPC entity: 0 pauses and hides each one, any other value shows
                // it again, resumes it and resets its state to 0.
                for (short i = 0; i < world.entities.length; i++)
                {
                    if (!world.entities[i].isNpc())
                    {
                        continue;
                    }
                    if (script[scriptPos][1] == 0)
                    {
                        ((Chaser)world.entities[i]).paused = true;
                        world.entities[i].hidden = true;
                    }
                    else
                    {
                        ((Chaser)world.entities[i]).paused = false;
                        world.entities[i].hidden = false;
                        ((Chaser)world.entities[i]).state = 0;
                    }
                }
                advance();
                return;
            }
            case 12:
            {
                jumpByProgress();
                return;
            }
        }// end switch
    }

    // batch execution state
    private int[][] pendingOps;
    /**
     * Opcode of each stored row, parallel to pendingOps.
     */
    private byte[] pendingCodes;
    /**
     * Number of slots replay scans: one past the last slot found in use when the batch closed.
     */
    private int pendingCount;

    // 0 waits for a closed batch, 1 runs on beside it
    private byte batchMode;

    /**
     * Runs an effect.
     * 
     * @param owner
     *            the id of the actor that owns the sprite
     * @param posX
     *            the world x of the sprite
     * @param posY
     *            the world y of the sprite
     * @param motion
     *            the motion given to the sprite
     * @param tag
     *            the value stored in the sprite data
     */
    private void runEffect(int owner, int posX, int posY, int motion, byte tag)
    {
        // The search stops at the first active entity with the owner id; reaching the last index
        // without a match returns early, so the row is not advanced.
        Sprite sprite = null;
        for (byte index = 0; index < Assets.getInstance().entities.length; index++)
        {
            if (Assets.getInstance().entities[index].active && Assets.getInstance().entities[index].id == owner)
            {
                sprite = Assets.getInstance().entities[index];
                break;
            }
            if (index == Assets.getInstance().entities.length - 1)
            {
                return;
            }
        }
        sprite.setAnimation(motion);

        // The four data bytes are 0, 0, the tag and the owner id cast to a byte.
        sprite.loadData(new byte[] { 0, 0, tag, (byte) owner });
        // A position of (0, 0) leaves the sprite where it is.
        if (posX != 0 || posY != 0)
        {
            sprite.setPosition(posX, posY);
        }
        advance();
    }

    /**
     * Creates one copy of the shared effect sprite per listed actor, each playing the same
     * animation 55 pixels above its actor, marks a kind 1 sub scene and parks the row; the opcode
     * 3 tick waits on the first copy.
     */
    private void spawnActors(byte[] actorIds, byte animId)
    {
        spawnArgs = new int[actorIds.length + 1];
        sprites = new Sprite[actorIds.length];
        Assets.prepare();
        spawnArgs[0] = Assets.effectSprite.frameTable[animId].length << 1;
        for (int i = 0; i < actorIds.length; i++)
        {
            sprites[i] = Sprite.copyOf(Assets.effectSprite);
            spawnArgs[i + 1] = findActorIndex(actorIds[i]);
            sprites[i].frameDelay = 2;
            sprites[i].setAnimation(animId);
            sprites[i].setPosition(world.entities[spawnArgs[i + 1]].posX, world.entities[spawnArgs[i + 1]].posY - 55);
        }
        GameScene.subSceneActive = true;
        GameScene.subSceneKind = 1;
        suspend();
        return;
    }

    /**
     * Switches to scene state 1 and halts, then, when a return is pending, jumps to the opcode 7
     * row whose byte 1 equals returnId and continues after it. With play mode 1 the scene state is
     * set to 3 last, replacing whichever state was set before, and play mode returns to 0.
     */
    private void endScene()
    {
        GameScene.getInstance();
        GameScene.getInstance().setSceneState(1);
        halt();
        if (pendingReturn)
        {
            // If no matching row exists, the return stays pending and the script stays halted.
            for (int i = 0; i < script.length; i++)
            {
                if (script[i][0] == 7 && script[i][1] == returnId)
                {
                    pendingReturn = false;
                    returnId = 0;
                    scriptPos = i;
                    advance();
                    break;
                }
            }

        }
        if (GameScene.getInstance().playMode == 1)
        {
            GameScene.getInstance().setSceneState(3);
            GameScene.getInstance().playMode = 0;
            FlowController.missionDone = false;
            FlowController.getInstance().battlePhase = 0;
        }
    }

    /**
     * Places the shared effect sprite 58 pixels above the actor with the given animation. It
     * writes args[0] as twice the animation's frame count and args[1] as the actor index,
     * overwriting what the calling row stored there.
     */
    private void playAnimation(byte id, byte animId)
    {
        Assets.prepare();
        args[0] = Assets.effectSprite.frameTable[animId].length << 1;
        args[1] = findActorIndex(id);
        Assets.effectSprite.setAnimation(animId);
        Assets.effectSprite.frameDelay = 2;
        Assets.effectSprite.setAnimation(animId);
        Assets.effectSprite.setPosition(world.entities[args[1]].posX, world.entities[args[1]].posY - 58);
        GameScene.subSceneKind = 0;
    }

    /**
     * Scans all rows without stopping, so the last opcode 30 row with this id wins; scriptPos ends
     * on that row itself, which the next step starts, and nothing changes when none matches.
     */
    public final void jumpToExit(byte id)
    {
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] == 30 && script[i][1] == id)
            {
                scriptPos = i - 1;
                advance();
            }
        }
        return;
    }

    /**
     * Looks for an opcode 30 row with this id whose bytes 4 and 5 match currentTask and its value;
     * the current row can match itself. A match continues after that row, or ends the scene when
     * mapId is -1. Without a match, mapId -1 just continues, and any other mapId stores the start
     * point, action and map in the world, clears particles and parks the row until executeOp sees
     * the animation end.
     */
    private void changeMap(byte id, byte mapId, int posX, int posY, byte startAction)
    {
        for (int i = 0; i < script.length; i++)
        {
            // Bytes 4 and 5 of each row are read as the current task index and its expected value.
            // This ignores the row's declared pair count.
            if (script[i][0] == 30 && script[i][1] == id && Assets.taskDone[currentTask] == script[i][5] && script[i][4] == currentTask)
            {
                if (mapId != -1)
                {
                    scriptPos = i;
                    advance();
                    return;
                }
                else
                {
                    endScene();
                    return;
                }
            }
        }
        if (mapId == -1)
        {
            advance();
            return;
        }
        world.startX = posX;
        world.startY = posY;
        world.startAction = startAction;
        world.mapId = mapId;
        GameScene.getInstance().setParticleType((byte) -1);
        suspend();
    }

    /**
     * Returns the first non-NPC entity, kind other than 2, with this id, or 0 when none matches or
     * entities is null, so a missing id acts on entity 0.
     */
    private int findActorIndex(int actorId)
    {
        if (world.entities != null)
        {
            for (int i = 0; i < world.entities.length; i++)
            {
                if (world.entities[i].kind == 2 || world.entities[i].id != actorId)
                {
                    continue;
                }
                return i;
            }

            return 0;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Continues after the first opcode 34 row whose condition pairs all match taskDone, with the
     * pair count in byte 1 and pairs from byte 2; with no match the scene ends. Unlike advance it
     * sets no scene state and does not check the suspended flag.
     */
    public final void checkMarkers()
    {
        for (int k = 0; k < script.length; k++)
        {
            if (script[k][0] == 34)
            {
                int cond = 1;
                for (int m = 0; m < script[k][1]; m++)
                {
                    if (Assets.taskDone[script[k][2 + (m << 1)]] != script[k][3 + (m << 1)])
                    {
                        cond = 0;
                        break;
                    }
                }
                if (cond != 0)
                {
                    scriptPos = k;
                    running = false;
                    proceed = true;
                    scriptPos++;
                    return;
                }
            }
        }

        endScene();
    }

    /**
     * Puts (recordByte, 1) in row 0 of taskTable, shifts older rows down and counts the record.
     * When recordCount has reached the table length the table grows to recordCount + 1 rows and
     * keeps every old row; otherwise it is rebuilt with 4 rows, copying old rows 0 to length-2
     * into rows 1 to length-1. Example: a full 4-row table with recordCount 4 becomes 5 rows with
     * the new record first.
     */
    private static void pushRecord(byte recordByte)
    {
        if (Assets.recordCount >= Assets.taskTable.length)
        {
            byte old[][] = Assets.taskTable;
            Assets.taskTable = new byte[Assets.recordCount + 1][2];
            for (int i = 0; i < old.length; i++)
            {
                for (int m = 0; m < old[i].length; m++)
                {
                    Assets.taskTable[i + 1][m] = old[i][m];
                }
            }
        }
        else
        {
            byte old[][] = Assets.taskTable;
            Assets.taskTable = new byte[4][2];
            for (int i = 0; i < old.length - 1; i++)
            {
                for (int m = 0; m < old[i].length; m++)
                {
                    Assets.taskTable[i + 1][m] = old[i][m];
                }
            }
        }
        Assets.taskTable[0][0] = recordByte;
        Assets.taskTable[0][1] = 1;
        Assets.recordCount++;
    }

    /**
     * Continues after the opcode 72 row for the current Hud.choiceId whose byte 2 is the chosen
     * option; with no match nothing changes.
     */
    public final void jumpToOption(byte option)
    {
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] != 72 || script[i][1] != Hud.choiceId || script[i][2] != option)
            {
                continue;
            }
            scriptPos = i;
            advance();
            return;
        }
    }

    /**
     * Like findActorIndex but only over NPC entities, kind 2, falling back to 0.
     */
    private int findNpcIndex(byte actorId)
    {
        for (int i = 0; i < world.entities.length; i++)
        {
            if (world.entities[i].kind != 2 || world.entities[i].id != actorId)
            {
                continue;
            }
            return i;
        }
        return 0;
    }

    /**
     * Compares money with the threshold in bytes 2 and 3 and continues after the opcode 82 row
     * with the same byte 1 whose byte 4 is 1 when money reached it and 0 otherwise. Example: money
     * 300 with threshold 250 picks the row whose byte 4 is 1.
     */
    private void jumpIfMoney(byte actorId, byte thresholdHi, byte thresholdLo)
    {
        boolean result = false;
        int target = ImageLoader.combineBytes(thresholdHi, thresholdLo);
        if (Army.money >= target)
        {
            result = true;
        }
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] == 82 && script[i][1] == actorId && script[i][4] == (result ? 1 : 0))
            {
                scriptPos = i;
                advance();
                return;
            }
        }
    }

    /**
     * Continues after the opcode 12 row whose byte 1 equals checkEnding's result; no match leaves
     * scriptPos unchanged.
     */
    private void jumpByProgress()
    {
        int progress = Army.getInstance().checkEnding();
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] == 12 && script[i][1] == progress)
            {
                scriptPos = i;
                advance();
                return;
            }
        }
    }

    /**
     * The variable's current value picks the branch row. Example: with taskDone[3] at 2, the
     * script continues after the row 8, 3, 2.
     */
    private void jumpIfVar(byte varIndex)
    {
        byte expected = Assets.taskDone[varIndex];
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] != 8 || script[i][1] != varIndex || script[i][2] != expected)
            {
                continue;
            }
            scriptPos = i;
            advance();
            return;
        }
    }

    /**
     * Branches on whether the treasure count for itemId reaches threshold: byte 3 of the opcode 83
     * row is 1 when it does and 0 when not.
     */
    private void jumpIfCounter(byte itemId, byte threshold)
    {
        Army.getInstance();
        boolean result = false;
        if (Army.getEntryValue(Army.treasures, itemId) >= threshold)
        {
            result = true;
        }
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] == 83 && script[i][1] == itemId && script[i][3] == (result ? 1 : 0))
            {
                scriptPos = i;
                advance();
                return;
            }
        }
    }

    /**
     * Only switch 1 reads a value, the first shop cooldown, and a negative value selects rows
     * whose byte 2 is 1. Any other switch compares 0, so it always selects rows whose byte 2 is 0.
     */
    private void jumpIfSwitch(byte switchIdx)
    {

        byte compareVal = 0;
        if (switchIdx == 1)
        {
            compareVal = ShopCanvas.cooldowns[0];
        }
        boolean flag = false;
        if (compareVal < 0)
        {
            flag = true;
        }
        for (int i = 0; i < script.length; i++)
        {
            if (script[i][0] != 94 || script[i][1] != switchIdx || script[i][2] != (flag ? 1 : 0))
            {
                continue;
            }
            scriptPos = i;
            advance();
            return;
        }
    }
}
