/*
 * Runs one game scene frame by frame, with update() moving state forward and paint() drawing it,
 * both branching on sceneState. State 0 loads a map over ten update calls while paint shows a
 * random tip and a percentage. The last loading step switches to state 6, where ScriptRunner runs
 * each frame; state 1 steps entities and the army and makes the camera follow the selected unit.
 * States 2, 3, 5 and 7 hand input and drawing to GameView, FlowController and ShopCanvas, and
 * several of them paint the world first through renderWorld. After the state branch, paint()
 * layers flashes, particles, typed text, tinted fades and HUD text, driven by flags that other
 * classes and scripts set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton scene that drives loading, world rendering and overlays; sceneState selects which
 * branch of update() and paint() runs each frame.
 */
public final class GameScene implements Scene {

    /**
     * Set on the first getInstance() call and returned unchanged by every later call.
     */
    private static GameScene instance;

    private GameScene() {
        // Caches the Assets instance; update() and renderWorld read entities, the start position
        // and the map size through it.
        world = Assets.getInstance();
    }

    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void enter() {
        // Every entry restarts loading at step 0, because setSceneState(0) zeroes loadProgress and
        // picks a new tip.
        setSceneState(0);
    }

    /**
     * Needs visibleIndex to exist, and it is only allocated in loading step 4, since both the
     * culling loop and the sort index into it. Builds the visible list, sorts it by depth, paints
     * the tile map and then the entities in sorted order.
     */
    private void renderWorld(Graphics graphics) {
        // visibleIndex is reused from frame to frame without clearing; entries at or past
        // visibleCount are stale and are not read.
        visibleCount = 0;
        for (short i = 0; i < visibleIndex.length; ++i) {
            Sprite sprite;
            // An entity is culled when it is hidden and not alwaysVisible, or when its bounds,
            // which are offsets from posX/posY, do not overlap the 320x240 window at the camera.
            // Example: posX 100, boundLeft -16, boundRight 16, cameraX 110: the right edge 116 >
            // 110 and the left edge 84 < 430, so it counts as visible.
            boolean visible = !((sprite = Assets.getInstance().entities[i]).hidden && !sprite.alwaysVisible) && (sprite.boundRight + sprite.posX > cameraX) && (sprite.boundLeft + sprite.posX < cameraX + 320) && (sprite.boundTop + sprite.posY < cameraY + 240) && (sprite.boundBottom + sprite.posY > cameraY);
            if (visible) {
                this.visibleIndex[this.visibleCount] = i;
                ++this.visibleCount;
            }
        }
        // Sort visible entities by their depth so lower ones are drawn on top.
        for (short idx = 0; idx < this.visibleCount - 1; ++idx) {
            short j;
            short minIdx = idx;
            // Selection sort in ascending order of posY + depthOffset. Example keys 50, 30, 40
            // give the order 30, 40, 50, and the paint loops draw in that order, so the entity
            // with key 50 goes down last. Cost grows with the square of visibleCount.
            for (j = (short) (idx + 1); j < this.visibleCount; ++j) {
                if (this.world.entities[this.visibleIndex[j]].posY + this.world.entities[this.visibleIndex[j]].depthOffset < this.world.entities[this.visibleIndex[minIdx]].posY + this.world.entities[this.visibleIndex[minIdx]].depthOffset) {
                    minIdx = j;
                }
            }
            if (minIdx != idx) {
                // j is reused here as the temporary for the swap.
                j = this.visibleIndex[idx];
                this.visibleIndex[idx] = this.visibleIndex[minIdx];
                this.visibleIndex[minIdx] = j;
            }
        }
        // Aligns the tile map with the camera before it is painted.
        TileMap.getInstance().scrollTo(cameraX, cameraY);
        // Maps 6, 7 and 42 clear the screen to a fixed non-black color and all other maps clear to
        // black; the color stays visible around a map that is smaller than the screen.
        if (Assets.getInstance().mapId == 6 || Assets.getInstance().mapId == 7 || Assets.getInstance().mapId == 42) {
            Renderer.fillColorRect(graphics, 4303088, 0, 0, 320, 240);
        } else {
            Renderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
        }
        // Centers a map that is narrower than the screen. Example: screenWidth 320 and pixelWidth
        // 256 give an offset of 32; a map as wide as the screen or wider gets 0.
        viewOffsetX = TileMap.getInstance().screenWidth - TileMap.getInstance().pixelWidth > 0 ? (TileMap.getInstance().screenWidth - TileMap.getInstance().pixelWidth) / 2 : 0;
        viewOffsetY = TileMap.getInstance().screenHeight - TileMap.getInstance().pixelHeight > 0 ? (TileMap.getInstance().screenHeight - TileMap.getInstance().pixelHeight) / 2 : 0;
        TileMap.getInstance().paint(graphics, viewOffsetX, viewOffsetY);
        // In shadow mode the fly image is placed into the depth order at the selected unit's row
        // instead of over everything.
        if (Army.shadowMode && Army.flyImage != null) {
            short i;
            short idx = i = 0;
            // Finds the first visible entity whose y equals the selected unit's y. If there is
            // none, idx becomes the last counted entry and everything is painted before the fly
            // image.
            while (true) {
                // If visibleCount is 0, idx becomes -1: the first loop paints nothing and the
                // second starts at 0, so only the fly image is drawn.
                if (i >= visibleCount) {
                    idx = (short) (visibleCount - 1);
                    break;
                }
                // Only posY is compared, with no depthOffset, so the match is the first visible
                // entity on the unit's row, which need not be the unit itself.
                if (Army.units[Army.selected].posY == world.entities[visibleIndex[i]].posY) {
                    idx = i;
                    break;
                }
                ++i;
            }
            // Inclusive bound: the matched entity itself is painted under the fly image.
            for (int i2 = 0; i2 <= idx; ++i2) {
                // Entities advance their animation through update() only here, so an entity culled
                // this frame is not updated this frame.
                world.entities[visibleIndex[i2]].update();
                world.entities[visibleIndex[i2]].paint(graphics);
            }
            // The fly image is set to loop mode 1 every frame and drawn 5 pixels above the
            // selected unit.
            Army.flyImage.loopMode = 1;
            Army.flyImage.setPosition(Army.units[Army.selected].posX, Army.units[Army.selected].posY - 5);
            Army.flyImage.paint(graphics);
            Army.flyImage.animate();
            for (int i2 = idx + 1; i2 < visibleCount; ++i2) {
                world.entities[visibleIndex[i2]].update();
                world.entities[visibleIndex[i2]].paint(graphics);
            }
        } else {
            // Without shadow mode, every visible entity is updated and painted in depth order.
            for (int i = 0; i < visibleCount; ++i) {
                this.world.entities[this.visibleIndex[i]].update();
                this.world.entities[this.visibleIndex[i]].paint(graphics);
            }
        }
        // The message sprite is drawn near the bottom-right corner only in state 1 with no menu
        // open, even though renderWorld is also called from other states.
        if (sceneState == 1 && !menuOpen) {
            GameView.getInstance().messageSprite.setPosition(305, 225);
            GameView.getInstance().messageSprite.draw(graphics);
            GameView.getInstance().messageSprite.animate();
        }
    }

    @Override
    public final void paint(Graphics g) {
        // One branch per sceneState; the overlays after the switch are drawn in every state.
        switch (this.sceneState) {
            case 0:
                Renderer.fillColorRect(g, 0, 0, 0, 320, 240);
                Renderer.drawText(g, "天子传说-真龙觉醒", 160, 5, Graphics.HCENTER | Graphics.TOP, 0x00ffff00);
                g.setColor(0x00ffffff);
                // Characters per tip line within 310 pixels. Example: charWidth 12 gives 25, so
                // character i is drawn at column i % 25 and row i / 25, starting one character
                // height below the title.
                byte len = (byte) (310 / FontSize.charWidth);
                for (byte i = 0; i < this.loadingTips[this.tipIndex].length; ++i) {
                    g.drawChar(this.loadingTips[this.tipIndex][i], 5 + FontSize.charWidth * (i % len), 10 + FontSize.charHeight + FontSize.charHeight * (i / len), Graphics.TOP | Graphics.LEFT);
                }
                // loadProgress runs from 0 to 10 in update(), so multiplying by 10 shows 0 to 100
                // percent.
                Renderer.drawText(g, new StringBuffer().append("加载中...").append(this.loadProgress * 10).append("%").toString(), 150, 200, 0, 0x00ffffff);
                break;
            case 1:
            case 6:
                // playMode 0 draws the world itself; playMode 1 lets FlowController draw in its
                // place.
                switch (this.playMode) {
                    case 0:
                        this.renderWorld(g);
                        break;
                    case 1:
                        FlowController.getInstance().paint(g);
                        break;
                }
                // subSceneKind 0 draws the single effect sprite and 1 draws all ScriptRunner sprites;
                // each is advanced one frame before it is painted.
                if (subSceneActive) {
                    switch (subSceneKind) {
                        case 0:
                            Assets.effectSprite.animate();
                            Assets.effectSprite.paint(g);
                            break;
                        case 1:
                            for (int i = 0; i < ScriptRunner.sprites.length; ++i) {
                                ScriptRunner.sprites[i].animate();
                                ScriptRunner.sprites[i].paint(g);
                            }
                            break;
                    }
                }
                if (this.overlayVisible) {
                    Hud.getInstance().drawBanner(g);
                }
                // The help page covers the whole screen with a solid fill, draws textChars
                // wrapped, and puts a label on the bottom line two characters plus 2 pixels in
                // from the right edge.
                if (helpOpen) {
                    Renderer.fillColorRect(g, 2111039, 0, 0, 320, 240);
                    Hud.getInstance();
                    Renderer.drawWrappedChars(g, 75, 20, this.textChars, 0, 20, 170, 0x00ffffff, 0);
                    Renderer.drawText(g, "返回", 320 - 2 * FontSize.charWidth - 2, 240 - FontSize.charHeight, 0, 0x00aed8d0);
                }
                if (menuOpen) {
                    // Each menuState runs its GameView handler from inside paint and then draws
                    // the task screen; states 3 and 4 also draw the task panel on top.
                    switch (GameView.getInstance().menuState) {
                        case 1:
                            GameView.getInstance().handleTaskTabs();
                            GameView.getInstance().drawTaskScreen(g);
                            break;
                        case 2:
                            GameView.getInstance().handleTask();
                            GameView.getInstance().drawTaskScreen(g);
                            break;
                        case 3:
                            GameView.getInstance().handleReward();
                            GameView.getInstance().drawTaskScreen(g);
                            GameView.getInstance().drawTaskPanel(g);
                            break;
                        case 4:
                            GameView.getInstance().handleCollect();
                            GameView.getInstance().drawTaskScreen(g);
                            GameView.getInstance().drawTaskPanel(g);
                            break;
                    }
                }
                if (cutsceneOpen) {
                    if (cutsceneActor != null) {
                        // A playing cutscene blanks the screen and draws and advances only its
                        // actor.
                        Renderer.fillColorRect(g, 0, 0, 0, 320, 240);
                        cutsceneActor.draw(g);
                        cutsceneActor.animate();
                        switch (cutsceneId) {
                            case 0:
                                this.cutsceneActor.loopMode = 1;
                                // Cutscene 0 ends as soon as the actor reports done: the actor is
                                // dropped and the script moves to its next step.
                                if (this.cutsceneActor.isDone()) {
                                    cutsceneOpen = false;
                                    this.cutsceneActor = null;
                                    ScriptRunner.getInstance().advance();
                                }
                                break;
                            case 1:
                                this.cutsceneActor.loopMode = 2;
                                // For cutscene 1 the script only advances once the actor has finished
                                // and animFrame has counted past 2 further frames. animFrame is
                                // shared with the fade and the border flash.
                                if (this.cutsceneActor.isDone() && ++this.animFrame > 2) {
                                    this.animFrame = 0;
                                    cutsceneOpen = false;
                                    this.cutsceneActor = null;
                                    ScriptRunner.getInstance().advance();
                                }
                                break;
                        }
                    }
                }
                // The FlowController fade is drawn last among the state 1 and 6 layers, so it
                // covers the world, menus and cutscenes.
                if (FlowController.fadeActive) {
                    FlowController.getInstance().drawTransition(g);
                }
                break;
            case 2:
                if (!GameView.getInstance().quitting) {
                    // The world is repainted under the GameView screen only when
                    // GameView.needRedraw is set.
                    if (GameView.getInstance().needRedraw) {
                        this.renderWorld(g);
                    }
                    GameView.getInstance().paint(g);
                }
                break;
            case 3:
                FlowController.getInstance().paint(g);
                break;
            case 5:
                this.renderWorld(g);
                GameView.getInstance().paintPending(g);
                break;
            case 7:
                // Shop states 0, 10 and 11 show the world under the shop; other shop states draw
                // the shop alone.
                if (ShopCanvas.getInstance().state == 0 || ShopCanvas.getInstance().state == 10 ||
                        ShopCanvas.getInstance().state == 11) {
                    this.renderWorld(g);
                }
                ShopCanvas.getInstance().paint(g);
                break;
        }
        // Overlay order sets stacking: flash border, particles, typed text, tinted transition, HUD
        // message, then the Hud text box.
        if (flashActive) {
            this.drawFlash(g);
        }
        // paused is true from loading step 0 until step 10, so particles are neither moved nor
        // drawn while a map loads.
        if (particlesActive && !paused) {
            this.drawParticles(g);
        }
        if (textVisible) {
            this.drawText(g);
        }
        if (transitionActive) {
            switch (transitionMode) {
                case 1:
                    // Mode 1 keeps a constant tint whose alpha is transitionStep.
                    GameScene.drawTinted(g, transitionColor, transitionStep, 0, 0, 320, 240);
                    break;
                case 2:
                    // Mode 2 raises fadeAlpha by transitionStep per frame and clamps it at 255.
                    // Example: step 51 reaches 255 after 5 frames. From then on every frame goes
                    // over 255 again, gets clamped and bumps animFrame. When animFrame hits a
                    // multiple of 5, alpha returns to 0, the script advances and the mode drops to
                    // 0, where nothing more is drawn.
                    fadeAlpha += transitionStep;
                    if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                        if (++animFrame % 5 == 0) {
                            fadeAlpha = 0;
                            ScriptRunner.getInstance().advance();
                            transitionMode = 0;
                            animFrame = 0;
                        }
                    }
                    GameScene.drawTinted(g, transitionColor, Math.abs(fadeAlpha), 0, 0, 320, 240);
                    break;
            }
        }
        if (messageVisible) {
            Hud.getInstance().paint(g);
        }
        if (Hud.isShowing) {
            Hud.getInstance().drawAndUpdate(g, Hud.getInstance().textColor);
        }
    }

    @Override
    public final void update() {
        // Same state numbers as paint(); shaking is applied after the state branch, so it shifts
        // the camera that state 1 has just centered.
        switch (this.sceneState) {
            case 0:
                // Loading is split into steps, one per frame.
                switch (this.loadProgress) {
                    case 0:
                        // Step 0 pauses overlays, turns on fast mode, stops ComboMeter, resets the
                        // assets and clears held keys.
                        paused = true;
                        MainCanvas.getInstance().setFastMode(true);
                        ComboMeter.stop();
                        Assets.getInstance().reset();
                        MainCanvas.keyState = 0;
                        break;
                    case 1:
                        MainCanvas.getInstance().collectGarbage();
                        // The unit array is created once with Army.limit slots and kept across
                        // later loads.
                        if (Army.units == null) {
                            Army.units = new WalkingSprite[Army.limit];
                        }
                        break;
                    case 2:
                        Assets.getInstance().loadResources();
                        break;
                    case 3:
                        // The map has to be loaded before step 5, because centerCamera clamps
                        // against the TileMap pixel size.
                        Assets.getInstance().loadMap(Assets.getInstance().mapId);
                        break;
                    case 4:
                        Assets.getInstance();
                        Assets.loadEntities(Assets.getInstance().mapId);
                        // Sized to the entity count just loaded, which is what renderWorld's loop
                        // relies on.
                        this.visibleIndex = new short[world.entities.length];
                        break;
                    case 5:
                        // Puts the selected unit at the map's start point with its start action
                        // and centers the camera on that point.
                        Army.units[Army.selected].setPosition(world.startX, world.startY);
                        Army.units[Army.selected].setAnimation(world.startAction);
                        GameScene.centerCamera(world.startX, world.startY);
                        world.finishLoading();
                        break;
                    case 6:
                        ScriptRunner.getInstance().checkMarkers();
                        break;
                    case 7:
                        // Clears the tile buffer to black before it is redrawn at the camera
                        // position.
                        Renderer.fillColorRect(TileMap.getInstance().bufferGraphics, 0, 0, 0, TileMap.getInstance().bufferWidth, TileMap.getInstance().bufferHeight);
                        TileMap.getInstance().redrawAt(GameScene.cameraX, GameScene.cameraY);
                        break;
                    case 8:
                        Army.getInstance().initRotation();
                        // Every squad member is switched active and given unit 0's current
                        // animation index.
                        for (int i = 0; i < Army.squadIds.length; ++i) {
                            Army.units[Army.squadIds[i]].setActive(true);
                            Army.units[Army.squadIds[i]].setAnimation(Army.units[0].animIndex);
                        }
                        break;
                    case 9:
                        FlowController.cachedData = null;
                        MainCanvas.getInstance().collectGarbage();
                        break;
                    case 10:
                        MainCanvas.getInstance().setFastMode(false);
                        // The last step returns before the increment and resets loadProgress, so
                        // the next entry starts at step 0. It switches to state 6, runs the script
                        // once at once and resumes ComboMeter with its track.
                        Hud.getInstance().showBanner(new StringBuffer().append(ScriptRunner.strings[Assets.levelNameIndex]).append("").toString().toCharArray(), 40);
                        this.setSceneState(6);
                        ScriptRunner.getInstance().run();
                        ComboMeter.play(ComboMeter.track);
                        paused = false;
                        this.loadProgress = 0;
                        return;
                }
                // One step per update call, so step n runs on frame n of the load, and paint shows
                // loadProgress * 10 percent.
                ++this.loadProgress;
                break;
            case 1:
                // All entities step, including ones that renderWorld culls; then the army updates
                // and the camera follows the selected unit.
                for (int i = 0; i < this.world.entities.length; ++i) {
                    this.world.entities[i].step();
                }
                Army.getInstance().update();
                GameScene.centerCamera(Army.units[Army.selected].posX, Army.units[Army.selected].posY);
                break;
            case 2:
                GameView.getInstance().handleInput();
                break;
            case 3:
                FlowController.getInstance().update();
                break;
            case 5:
                GameView.getInstance().updatePending();
                break;
            case 6:
                // The script runs every frame; the Hud takes input only while a message is
                // visible.
                ScriptRunner.getInstance().run();
                if (GameScene.messageVisible) {
                    Hud.getInstance().handleInput();
                }
                break;
            case 7:
                ShopCanvas.getInstance().handleInput();
                break;
        }
        if (shaking) {
            // Flip the offset every frame so the camera jitters back and forth.
            this.shakeOffset = (byte) -this.shakeOffset;
            GameScene.cameraX += this.shakeOffset;
            GameScene.cameraY += this.shakeOffset;
            // Clamps the camera to 0..pixelWidth-320 when the map is at least a screen wide; on a
            // narrower map only the lower bound applies. Example: pixelWidth 640 and cameraX 325
            // give 320.
            GameScene.cameraX = cameraX < 0 ? 0 : (cameraX > TileMap.getInstance().pixelWidth - 320 && TileMap.getInstance().pixelWidth - 320 >= 0 ? TileMap.getInstance().pixelWidth - 320 : cameraX);
            GameScene.cameraY = cameraY < 0 ? 0 : (cameraY > TileMap.getInstance().pixelHeight - 240 && TileMap.getInstance().pixelHeight - 240 >= 0 ? TileMap.getInstance().pixelHeight - 240 : cameraY);
            // For a timed shake, args[3] counts frames; once it is at or below 0 the shake stops and
            // the script advances.
            if (shakeTimed) {
                if (ScriptRunner.getInstance().args[3] <= 0) {
                    shaking = false;
                    shakeTimed = false;
                    ScriptRunner.getInstance().advance();
                    return;
                }
                ScriptRunner.getInstance().args[3]--;
            }
        }
    }

    /**
     * Keeps the target inside a dead zone at least 80 pixels from each screen edge (320-240 and
     * 240-160 are also 80), then clamps to the map. Example: cameraX 0 and targetX 300: 300 > 240,
     * so cameraX becomes 60 and the target sits 240 pixels from the left edge.
     */
    public static void centerCamera(int targetX, int targetY) {
        if (targetX - GameScene.cameraX < 80) {
            GameScene.cameraX = targetX - 80;
        } else if (targetX - GameScene.cameraX > 240) {
            GameScene.cameraX = targetX + 80 - 320;
        }
        if (targetY - GameScene.cameraY < 80) {
            GameScene.cameraY = targetY - 80;
        } else if (targetY - GameScene.cameraY > 160) {
            GameScene.cameraY = targetY + 80 - 240;
        }
        GameScene.cameraX = cameraX < 0 ? 0 : cameraX;
        // On a map narrower than the screen the upper limit is below 0, so any positive cameraX is
        // forced to 0.
        GameScene.cameraX = cameraX > TileMap.getInstance().pixelWidth - 320 ? (TileMap.getInstance().pixelWidth - 320 > 0 ? TileMap.getInstance().pixelWidth - 320 : 0) : cameraX;
        GameScene.cameraY = cameraY < 0 ? 0 : cameraY;
        GameScene.cameraY = cameraY > TileMap.getInstance().pixelHeight - 240 ? (TileMap.getInstance().pixelHeight - 240 > 0 ? TileMap.getInstance().pixelHeight - 240 : 0) : cameraY;
    }

    /**
     * Runs the entry actions for the new state and then stores it; values other than 0, 1, 2, 3
     * and 6 are stored with no entry action.
     */
    public final void setSceneState(int state) {
        switch (state) {
            case 0:
                this.loadProgress = 0;
                // Picks a tip index through ImageLoader.randomRange over 0..length-1 for the
                // loading screen.
                this.tipIndex = (byte) ImageLoader.randomRange(0, this.loadingTips.length - 1);
                break;
            case 6:
                // Tilesets are loaded only when tilesetA is still null, so later entries into
                // state 6 reuse them; clearing keyState drops any key held during loading.
                if (TileMap.getInstance().tilesetA == null) {
                    TileMap.getInstance().loadTilesets();
                }
                MainCanvas.keyState = 0;
                break;
            case 3:
                this.tipIndex = (byte) ImageLoader.randomRange(0, this.loadingTips.length - 1);
                break;
            case 1:
                GameScene.subSceneActive = false;
                break;
            case 2:
                GameView.getInstance().initMenu();
                break;
        }
        // Narrowed to a byte; the states used here are 0 to 7.
        this.sceneState = (byte) state;
    }

    /**
     * Resets FlowController's state and subState before switching to state 3, where FlowController
     * both updates and paints.
     */
    public final void openMenu() {
        FlowController.getInstance().state = 0;
        FlowController.getInstance().subState = 0;
        this.setSceneState(3);
    }

    /**
     * -1 turns particles off and drops their arrays. Other types allocate particleData with one
     * row per particle, and all-zero rows make drawParticles spawn every particle on its first
     * frame. Types 3 to 5 also load a sprite and copy it once per row. A type outside -1..5 turns
     * particles on and stores the type but allocates nothing.
     */
    public final void setParticleType(byte type) {
        if (type == -1) {
            GameScene.particlesActive = false;
            particleData = null;
            particleTemplate = null;
            particleSprites = null;
        } else {
            GameScene.particlesActive = true;
            this.particleType = type;
            switch (this.particleType) {
                case 0:
                    // Type 0 rows: life, x, y, length; particleSpeed 6 scales the sideways
                    // movement.
                    this.particleData = new short[80][4];
                    this.particleSpeed = 6;
                    return;
                case 1:
                    // Type 1 does not set particleSpeed, because its drawing code overwrites it
                    // for every flake.
                    this.particleData = new short[80][5];
                    return;
                case 2:
                    this.particleData = new short[80][5];
                    this.particleSpeed = 6;
                    return;
                case 3:
                    this.particleTemplate = FrameSprite.loadBytes("/u/bs");
                    this.particleSprites = new Sprite[40];
                    for (int i = 0; i < this.particleSprites.length; ++i) {
                        this.particleSprites[i] = Sprite.copyOf(this.particleTemplate);
                    }
                    this.particleData = new short[40][5];
                    return;
                case 4:
                    this.particleTemplate = FrameSprite.loadBytes("/u/hb");
                    this.particleSprites = new Sprite[10];
                    for (int i = 0; i < this.particleSprites.length; ++i) {
                        this.particleSprites[i] = Sprite.copyOf(this.particleTemplate);
                    }
                    this.particleData = new short[10][6];
                    return;
                case 5:
                    this.particleTemplate = FrameSprite.loadBytes("/u/shuye");
                    this.particleSprites = new Sprite[40];
                    for (int i = 0; i < this.particleSprites.length; ++i) {
                        this.particleSprites[i] = Sprite.copyOf(this.particleTemplate);
                    }
                    this.particleData = new short[40][6];
                    break;
            }
        }
    }

    /**
     * Moves and draws in one pass, run only while particlesActive and not paused. In every type,
     * field 0 == 0 marks a free row: that frame is spent respawning it, and nothing is drawn for
     * it.
     */
    void drawParticles(Graphics g) {
        switch (this.particleType) {
            case 0: {
                g.setColor(0x00ffffff);
                for (byte i = 0; i < this.particleData.length; ++i) {
                    if (this.particleData[i][0] == 0) {
                        // Spawn for type 0: life 13..17 and x picked from 0..560; y becomes max(0,
                        // x-320) and x is reduced by y, so start points lie on the top or right
                        // edge. Example: 500 gives (320, 180); 200 gives (200, 0).
                        this.particleData[i][0] = (short) ImageLoader.randomRange(13, 17);
                        this.particleData[i][1] = (short) ImageLoader.randomRange(0, 560);
                        this.particleData[i][2] = (this.particleData[i][2] = (short) (this.particleData[i][1] - 320)) < 0 ? (short) 0 : this.particleData[i][2];
                        this.particleData[i][1] -= this.particleData[i][2];
                        this.particleData[i][3] = (short) ImageLoader.randomRange(4, 20);
                        continue;
                    }
                    // Stays alive while y is at most 240 and x is at least 0; otherwise the row is
                    // freed for respawn.
                    if (this.particleData[i][2] <= 240 && this.particleData[i][1] >= 0) {
                        if (this.particleData[i][0] < 5) {
                            // For the last four life frames the streak becomes a ring that grows
                            // as life counts down, fixed in place. Example: length 16 gives width
                            // 2 and height 1 at life 4, and width 16 and height 8 at life 1.
                            g.drawArc(this.particleData[i][1] - (this.particleData[i][3] >> this.particleData[i][0]), this.particleData[i][2] - (this.particleData[i][3] >> this.particleData[i][0] >> 1), this.particleData[i][3] >> this.particleData[i][0] << 1, this.particleData[i][3] >> this.particleData[i][0], 0, 360);
                        } else {
                            // A streak from (x, y) to (x + len*speed/16, y - len); then it moves
                            // left by len*speed/8 and down by 2*len. Example: length 8 with speed
                            // 6 draws dx 3 and dy -8, then moves x by -6 and y by +16.
                            g.drawLine(this.particleData[i][1], this.particleData[i][2], this.particleData[i][1] + (this.particleData[i][3] * this.particleSpeed >> 4), this.particleData[i][2] - this.particleData[i][3]);
                            this.particleData[i][1] -= this.particleData[i][3] * this.particleSpeed >> 3;
                            this.particleData[i][2] += this.particleData[i][3] << 1;
                        }
                        --this.particleData[i][0];
                        continue;
                    }
                    this.particleData[i][0] = 0;
                }
                break;
            }
            case 1: {
                for (byte i = 0; i < this.particleData.length; ++i) {
                    if (this.particleData[i][0] == 0) {
                        // Type 1 fields: alive marker, size 4..8, x -40..360, y -100..140, jitter
                        // counter. The marker is never counted down, so a flake lives until y
                        // passes 240.
                        this.particleData[i][0] = 45;
                        this.particleData[i][1] = (short) ImageLoader.randomRange(4, 8);
                        this.particleData[i][2] = (short) ImageLoader.randomRange(-40, 360);
                        this.particleData[i][3] = (short) ImageLoader.randomRange(-100, 140);
                        this.particleData[i][4] = this.particleData[i][1];
                        continue;
                    }
                    // Falls 2..5 pixels a frame; the counter starts at size (above 2), so x
                    // jitters on the first live frame, then every fourth frame by up to 2*size
                    // either way.
                    this.particleData[i][3] += ImageLoader.randomRange(2, 5);
                    if (this.particleData[i][4] > 2) {
                        this.particleData[i][2] += ImageLoader.randomRange(-this.particleData[i][1] << 1, this.particleData[i][1] << 1);
                        this.particleData[i][4] = 0;
                    } else {
                        ++this.particleData[i][4];
                    }
                    g.setColor(0x005555ff);
                    g.fillArc(this.particleData[i][2] - (this.particleData[i][1] >> 2), this.particleData[i][3], this.particleData[i][1], this.particleData[i][1], 0, 360);
                    g.setColor(0x00ffffff);
                    // particleSpeed is used as scratch for the inner white disc. Example: size 8
                    // gives 8-2-1 = 5.
                    this.particleSpeed = (byte) (this.particleData[i][1] - 2 - (this.particleData[i][1] >> 3));
                    g.fillArc(this.particleData[i][2] - (this.particleSpeed >> 2), this.particleData[i][3], this.particleSpeed, this.particleSpeed, 0, 360);
                    if (this.particleData[i][3] > 240) {
                        this.particleData[i][0] = 0;
                    }
                }
                break;
            }
            case 2: {
                for (byte i = 0; i < this.particleData.length; ++i) {
                    if (this.particleData[i][0] == 0) {
                        // Type 2 spawn: life 300..500, size 1..5, and a point on the top or right
                        // edge, picked like type 0 but with x capped at 320.
                        this.particleData[i][0] = (short) ImageLoader.randomRange(300, 500);
                        this.particleData[i][1] = (short) ImageLoader.randomRange(1, 5);
                        this.particleData[i][2] = (short) ImageLoader.randomRange(0, 560);
                        this.particleData[i][3] = this.particleData[i][2] < 320 ? (short) 0 : (short) (this.particleData[i][2] - 320);
                        this.particleData[i][2] = this.particleData[i][2] > 320 ? (short) 320 : this.particleData[i][2];
                        this.particleData[i][4] = this.particleData[i][1];
                        continue;
                    }
                    // The counter is not reset in this type, so once it passes 2 the x jitter of
                    // up to size*6/8 happens every frame.
                    if (this.particleData[i][4] > 2) {
                        this.particleData[i][2] += ImageLoader.randomRange(-(this.particleData[i][1] * 6 >> 3), this.particleData[i][1] * 6 >> 3);
                    } else {
                        ++this.particleData[i][4];
                    }
                    // Drifts left by size*3/8 and down by size/2 each frame. Example: size 4 moves
                    // -1 in x and +2 in y, and jitters by up to 3.
                    this.particleData[i][2] -= this.particleData[i][1] * 3 >> 3;
                    this.particleData[i][3] += this.particleData[i][1] >> 1;
                    --this.particleData[i][0];
                    switch (ImageLoader.randomRange(0, 2)) {
                        case 0:
                            g.setColor(0x00c178c5);
                            break;
                        case 1:
                            g.setColor(0x006b5895);
                            break;
                        case 2:
                            g.setColor(0x008965b7);
                            break;
                    }
                    // A vertical and a horizontal bar cross into a plus shape, in one of three
                    // colors picked again each frame.
                    g.fillRect(this.particleData[i][2] + (this.particleData[i][1] >> 2), this.particleData[i][3], this.particleData[i][1] >> 1, this.particleData[i][1]);
                    g.fillRect(this.particleData[i][2], this.particleData[i][3] + (this.particleData[i][1] >> 2), this.particleData[i][1], this.particleData[i][1] >> 1);
                    if (this.particleData[i][2] < -20 || this.particleData[i][3] > 0xFF) {
                        this.particleData[i][0] = 0;
                    }
                }
                break;
            }
            case 3: {
                for (byte i = 0; i < this.particleData.length; ++i) {
                    if (this.particleData[i][0] == 0) {
                        // Type 3 fields: alive marker 1..3 (never counted down), x 0..320, y
                        // 20..240, rise speed 1..2, animation 0..1.
                        this.particleData[i][0] = (short) ImageLoader.randomRange(1, 3);
                        this.particleData[i][1] = (short) ImageLoader.randomRange(0, 320);
                        this.particleData[i][2] = (short) ImageLoader.randomRange(20, 240);
                        this.particleData[i][3] = (short) ImageLoader.randomRange(1, 2);
                        this.particleData[i][4] = (short) ImageLoader.randomRange(0, 1);
                        this.particleSprites[i].setAnimation(this.particleData[i][4]);
                        continue;
                    }
                    // A sprite that has risen above y 10 is freed and respawns on the next frame.
                    if (this.particleData[i][2] < 10) {
                        this.particleData[i][0] = 0;
                        continue;
                    }
                    this.particleSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
                    this.particleSprites[i].draw(g);
                    this.particleSprites[i].animate();
                    this.particleData[i][2] -= this.particleData[i][3];
                }
                break;
            }
            case 4: {
                for (byte i = 0; i < this.particleData.length; ++i) {
                    if (this.particleData[i][0] == 0) {
                        // Type 4 fields: alive marker, x 10..310, y -40..0 so it starts above the
                        // screen, fall speed 1..2, animation 0..1, and a sideways drift of -1..1
                        // per frame.
                        this.particleData[i][0] = (short) ImageLoader.randomRange(1, 2);
                        this.particleData[i][1] = (short) ImageLoader.randomRange(10, 310);
                        this.particleData[i][2] = (short) ImageLoader.randomRange(-40, 0);
                        this.particleData[i][3] = (short) ImageLoader.randomRange(1, 2);
                        this.particleData[i][4] = (short) ImageLoader.randomRange(0, 1);
                        this.particleSprites[i].setAnimation(this.particleData[i][4]);
                        this.particleData[i][5] = (short) ImageLoader.randomRange(-1, 1);
                        continue;
                    }
                    // Freed once it falls below 240 or drifts outside 0..320 in x.
                    if (this.particleData[i][2] > 240 || this.particleData[i][1] < 0 || this.particleData[i][1] > 320) {
                        this.particleData[i][0] = 0;
                        continue;
                    }
                    this.particleSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
                    this.particleSprites[i].draw(g);
                    this.particleSprites[i].animate();
                    this.particleData[i][2] += this.particleData[i][3];
                    this.particleData[i][1] += this.particleData[i][5];
                }
                break;
            }
            case 5: {
                for (byte i = 0; i < this.particleData.length; ++i) {
                    // Same as type 4 except that it has 40 sprites and picks animations 0..2.
                    if (this.particleData[i][0] == 0) {
                        this.particleData[i][0] = (short) ImageLoader.randomRange(1, 2);
                        this.particleData[i][1] = (short) ImageLoader.randomRange(10, 310);
                        this.particleData[i][2] = (short) ImageLoader.randomRange(-40, 0);
                        this.particleData[i][3] = (short) ImageLoader.randomRange(1, 2);
                        this.particleData[i][4] = (short) ImageLoader.randomRange(0, 2);
                        this.particleSprites[i].setAnimation(this.particleData[i][4]);
                        this.particleData[i][5] = (short) ImageLoader.randomRange(-1, 1);
                        continue;
                    }
                    if (this.particleData[i][2] > 240 || this.particleData[i][1] < 0 || this.particleData[i][1] > 320) {
                        this.particleData[i][0] = 0;
                        continue;
                    }
                    this.particleSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
                    this.particleSprites[i].draw(g);
                    this.particleSprites[i].animate();
                    this.particleData[i][2] += this.particleData[i][3];
                    this.particleData[i][1] += this.particleData[i][5];
                }
            }
        }
    }

    public final void requestSkip() {
        skipRequested = true;
    }

    /**
     * Once scrollPos is above 0 this only clears skipRequested. Otherwise key 128 clears the skip
     * flag without returning, key 16 held adds scrollStep<<2, and scrollStep is always added.
     * Example: with step 1, the first call moves 0 to 1, or to 5 with key 16 down, and later calls
     * then stop.
     */
    public final void updateScroll() {
        if (scrollPos > 0) {
            skipRequested = false;
            return;
        }
        if (MainCanvas.consumeKey(128)) {
            skipRequested = false;
        } else if (MainCanvas.isKeyDown(16)) {
            scrollPos += scrollStep << 2;
        }
        scrollPos += scrollStep;
    }

    /**
     * Mode 1 blacks out the screen. Mode 2 draws the border on frames where animFrame is 11
     * through 21 and resets after 21, so it blinks over a 21-frame cycle.
     */
    private void drawFlash(Graphics g) {
        switch (borderMode) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                break;
            case 2:
                ++this.animFrame;
                if (this.animFrame > 10) {
                    for (int i = 0; i < rainbowColors.length; ++i) {
                        g.setColor(rainbowColors[i]);
                        // Nested one-pixel rectangles, one per color, each inset by its index.
                        // Example: i 3 draws (3, 3, 313, 233).
                        g.drawRect(i, i, 319 - (i << 1), 239 - (i << 1));
                    }
                }
                if (this.animFrame > 20) {
                    this.animFrame = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Needs textChars set before textVisible is turned on. Draws the first textCharsShown
     * characters from (15, 80) and wraps once 10 + col*charWidth passes 290. Example: charWidth 12
     * gives 24 characters per line, and each line is charHeight + 2 pixels down.
     */
    private void drawText(Graphics g) {
        g.setColor(0x00aed8d0);
        int row = 0;
        int col = 0;
        for (int i = 0; i < this.textCharsShown; ++i) {
            g.drawChar(textChars[i], 15 + col * FontSize.charWidth, row + 80, Graphics.TOP | Graphics.LEFT);
            if (10 + ++col * FontSize.charWidth > 290) {
                col = 0;
                row += FontSize.charHeight + 2;
            }
        }
        // Reveals one more character every 3 frames until the whole array is shown.
        if (textCharsShown < textChars.length) {
            ++this.textTimer;
            if (textTimer % 3 == 0) {
                ++this.textCharsShown;
            }
        }
    }

    /**
     * Fills one screen row with the ARGB value alpha<<24 | color. A scanlength of 0 makes drawRGB
     * reuse that row for all h lines, so w must be at most 320, color should be 24-bit RGB and
     * alpha 0..255. Example: alpha 128 and color 0xFF0000 give 0x80FF0000. The clip is limited to
     * the rectangle and then reset to the full screen.
     */
    public static void drawTinted(Graphics g, int color, int alpha, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        for (int i = 0; i < 320; ++i) {
            GameScene.rowBuffer[i] = alpha << 24 | color;
        }
        g.drawRGB(GameScene.rowBuffer, 0, 0, x, y, w, h, true);
        g.setClip(0, 0, 320, 240);
    }
    /**
     * When set, paint draws the Hud message and state 6 routes input to the Hud.
     */
    public static boolean messageVisible;
    /**
     * Turns on the sub-scene layer in states 1 and 6; entering state 1 clears it.
     */
    public static boolean subSceneActive;
    public static boolean paused;
    /**
     * Top-left corner of the 320x240 view in map pixels, kept inside the map by centerCamera and
     * the shake clamp.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Where the tile map is drawn on screen, nonzero only when the map is smaller than the screen.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean helpOpen;
    public static boolean menuOpen;
    public static boolean cutsceneOpen;
    /**
     * 1 is a steady tint and 2 a fade that advances the script; read only while transitionActive
     * is set.
     */
    public static byte transitionMode;
    /**
     * shaking jitters the camera each update; shakeTimed also counts the shake down through
     * ScriptRunner args[3].
     */
    public static boolean shaking;
    public static boolean shakeTimed;
    private static boolean particlesActive;
    /**
     * One screen row of ARGB pixels, refilled by every drawTinted call.
     */
    private static int[] rowBuffer = new int[320];
    /**
     * 0 draws the single effect sprite and 1 draws all ScriptRunner sprites.
     */
    public static byte subSceneKind;
    public static byte shakeLevel;
    public static String itemHint = "\u70b9\u51fb\u53f3\u8f6f\u952e\u9009\u62e9\u201c\u9634\u5175\u501f\u9053\u201d\uff0c\u8d2d\u4e70\u540e\u63099\u952e(\u6570\u5b579)\u4f7f\u7528\uff0c\u9047\u654c\u53ef\u5f39\u5f00\u654c\u4eba\u3002";
    /**
     * 0 loading, 1 world play, 2 GameView, 3 FlowController, 5 pending GameView screen, 6 script,
     * 7 shop.
     */
    public byte sceneState = 0;
    private Assets world;
    /**
     * Indexes of the entities that passed culling this frame, in paint order; only the first
     * visibleCount are valid.
     */
    public short[] visibleIndex;
    public short visibleCount;
    /**
     * Draws the Hud banner in states 1 and 6.
     */
    public boolean overlayVisible = false;
    /**
     * Loading step 0..10, shown as a percentage while in state 0.
     */
    private byte loadProgress;
    public int bannerTicks = 0;
    /**
     * One tip is chosen each time the loading or FlowController state is entered, and drawn
     * character by character.
     */
    public char[][] loadingTips = new char[][]{"关闭音乐可以使游戏更加流畅。".toCharArray(), "阴魂可以用来强化鬼影和鬼仆。".toCharArray(), "龙晶可以用来升级装备。".toCharArray(), "主角技能都是通过升级装备学习的。".toCharArray(), "每获得个新成就都可以在成就栏中获得相应的奖励。".toCharArray()};
    public byte tipIndex;
    public Sprite particleTemplate;
    private Sprite[] particleSprites;
    /**
     * One row per particle; the meaning of each column depends on particleType.
     */
    private short[][] particleData;
    private byte particleType;
    /**
     * Sideways scale for types 0 and 2; type 1 overwrites it with a disc size.
     */
    private byte particleSpeed;
    public boolean skipRequested = false;
    private byte scrollStep = 1;
    private short bonusTimer = 0;
    /**
     * Starts at 0; updateScroll moves it only while it is not above 0.
     */
    private short scrollPos = 0;
    /**
     * Draws the border mode on every paint when set.
     */
    public boolean flashActive;
    /**
     * Set for a cutscene and cleared back to null when the cutscene ends.
     */
    public Sprite cutsceneActor;
    public short animFrame;
    private int timeLimit = 15;
    public boolean textVisible;
    private short textTimer;
    /**
     * Characters of textChars revealed so far by drawText.
     */
    public short textCharsShown;
    public char[] textChars;
    public String storyText = "\u3000\u3000\u9f99\u817e\u5927\u9646\u7ecf\u5386\u591a\u5e74\u6218\u4e71\uff0c\u7ec8\u7531\u9f99\u5e1d\u4e00\u7edf\u56db\u65b9\uff0c\u5efa\u7acb\u5927\u79e6\u5e1d\u56fd\u3002\u4e24\u767e\u5e74\u540e\uff0c\u5927\u79e6\u4e5d\u738b\u53db\u4e71\uff0c\u6325\u5175\u653b\u5165\u7687\u5bab\uff0c\u79e6\u5e1d\u88ab\u6740\uff0c\u592a\u5b50\u5415\u671b\u843d\u96be\u6c5f\u6e56\u3002\u4e5d\u738b\u968f\u540e\u79f0\u5e1d\uff0c\u53d1\u6d77\u6355\u6587\u4e66\u7f09\u62ff\u5415\u671b\uff0c\u6d88\u606f\u4f20\u5f00\uff0c\u5929\u4e0b\u9707\u52a8\u3002\u800c\u5415\u671b\u65e9\u5df2\u6df1\u5165\u5357\u51a5\u738b\u5893\uff0c\u5bfb\u627e\u9b3c\u73ba\uff0c\u6b32\u501f\u5341\u4e07\u9634\u5175\u590d\u4ec7\u2026\u2026";
    public byte borderMode;
    /**
     * Eight 24-bit RGB colors, one per nested border rectangle.
     */
    private int[] rainbowColors = {16711680, 16196955, 15813237, 15959200, 16291760, 16230836, 16171464, 16177629};
    public byte cutsceneId;
    /**
     * Alpha for transition mode 2, reset to 0 when that fade finishes.
     */
    public int fadeAlpha = 0;
    public boolean transitionActive;
    public boolean transitionPaused;
    /**
     * A 24-bit RGB color, since drawTinted ORs it under the alpha byte.
     */
    public int transitionColor;
    public int transitionStep;
    /**
     * Fixed size of 2; update flips its sign each shaking frame.
     */
    private byte shakeOffset = 2;
    /**
     * Chooses who draws states 1 and 6: 0 for the world and 1 for FlowController.
     */
    public byte playMode;
}
