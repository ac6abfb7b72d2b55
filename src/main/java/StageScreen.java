/*
 * Runs the screens shown before play as one state machine, with state kept static so setState and
 * enterGameState drive the single instance. The order is 0 (bgColor and an optional titleImage), 1
 * (loading picture), 5 (staged loading with a percentage), 2 (music question), then 3 (background
 * with a blinking icon) until a key hands the display to HudPanel. enter loads the images lazily
 * and dispose drops them once loading ends. Each update does one step of the current state, and
 * paint draws that state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen implements Scene {
	private Image titleImage;
	private Image loadingImage;
	private Image hintImage;
	private static StageScreen instance;
	public int frameTimer = 0;
	private static int state;
    public static Image[] imageBank;
    private byte loadProgress;
    public static int bgColor = 16777215; //0xffffff


    public static boolean hasExtraArt = false;

	
	private StageScreen() {}

	public static StageScreen getInstance() {
		if (instance == null) instance = new StageScreen();
		return instance;
	}

	public final void dispose() {
		this.titleImage = null;
		this.loadingImage = null;
		this.hintImage = null;
	}

	public final void enter() {
		if (this.loadingImage == null) {
			this.loadingImage = ImageLoader.loadImage("/l/l");
		}
		if (this.hintImage == null) {
			this.hintImage = ImageLoader.loadImage("/l/c");
		}
		// titleImage is only loaded when hasExtraArt is set; otherwise state 0 shows just the
		// bgColor fill.
		if (hasExtraArt && this.titleImage == null) {
			this.titleImage = ImageLoader.loadImage("/l/l1");
		}
	}

	public static void setState(int st) {
		state = st;
	}



	public final void paint(Graphics g) {
		switch (state) {
			case 0: {
				Renderer.fillColorRect(g, bgColor, 0,0,320,240);
				if (this.titleImage != null) {
					Renderer.drawImageTransformed(g, this.titleImage, 0,160,120,Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			case 1: {
				Renderer.fillColorRect(g, 0, 0,0,320,240);
				if (this.loadingImage != null) {
					Renderer.drawImageTransformed(g, this.loadingImage, 0,160,120,Graphics.HCENTER | Graphics.VCENTER);
					Renderer.drawImageTransformed(g, this.hintImage, 0,160,235,Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
			}
			case 2: {
				Renderer.fillColorRect(g, 0, 0,0,320,240);
				Renderer.drawShadowText(g, "是否开启音乐", 160, 120, 0xffffff, 0xff0000, Graphics.BASELINE | Graphics.HCENTER);
				Renderer.drawYesNo(g, 6,6);
				break;
			}
			case 3: {
				StageScreen.paintBackground(g);
				// frameTimer cycles 0..31 in state 3, so >> 4 is 0 for 0–15 and 1 for 16–31: the
				// icon shows for 16 updates and hides for 16.
				if ((this.frameTimer >> 4) % 2 == 0) {
					Renderer.drawIconRow(g, Assets.iconFrames[58], 0xaed8d0, 160, 224, Graphics.BOTTOM | Graphics.HCENTER, 0,0,0,0,false);
				}
				break;
			}
			case 5: {
				Renderer.fillColorRect(g, 0, 0,0,320,240);
				g.setFont(FontSize.font);
				Renderer.drawText(g, "天子传说-真龙觉醒", 160, 5, Graphics.TOP | Graphics.HCENTER, 0xffff00);
				Renderer.drawText(g, new StringBuffer().append("加载中...").append(10 * this.loadProgress).append("%").toString(), 150, 200, 0, 0xffffff);
				break;
			}
		}
	}

public static void paintBackground(Graphics g) {
	if (imageBank != null) {
		Renderer.drawImageTransformed(g, imageBank[0], 0, 160,240,Graphics.BOTTOM | Graphics.HCENTER);
		if (GameScene.getInstance().particleTemplate != null) {
			GameScene.getInstance().drawParticles(g);
		}
	}
}

	public final void update() {
		switch (state) {
			case 0: {
				// At 40 per update the screen holds for 38 updates, since 38 × 40 = 1520 is the
				// first value reaching 1500.
				this.frameTimer += 40;
				if (this.frameTimer >= 1500) {
					this.frameTimer = 0;
					++state;
				}
				break;
			}
			case 1: {
				this.frameTimer += 40;
				if (this.frameTimer >= 1500) {
					this.frameTimer = 0;
					// State 1 jumps straight to 5, so state 2 is reached only after loading.
					state = 5;
				}
				break;
			}
			case 2: {
				// 144 and 256 are key masks; the first sets volume 2, the other stops the music,
				// and either starts the game.
				if (MainCanvas.consumeKey(144)) {
					ComboMeter.volume = 2;
					StageScreen.enterGameState();
					break;
				}
				if (MainCanvas.consumeKey(256)) {
					ComboMeter.stop();
					StageScreen.enterGameState();
				}
				break;
			}
			case 3: {
				this.frameTimer = ++this.frameTimer > 31 ? 0 : this.frameTimer;
				// Any key at all moves on; keyState is zeroed so the same press is not still set
				// when HudPanel takes over.
				if (MainCanvas.keyState != 0) {
					MainCanvas.keyState = 0;
					MainCanvas.getInstance().setScreen(HudPanel.getInstance());
				}
				break;
			}
			case 5: {
				// Each update does one loading job, picked by loadProgress before the ++ below: 1
				// HudPanel, 2 script tables, 3 assets, 4 GameView images, 6 text, 8 preload.
				// Values 0, 5, 7 and 9 only pass a frame, which paint shows as 10% steps.
				switch (this.loadProgress) {
					case 2: {
						if (ScriptRunner.instance == null) {
							ScriptRunner.getInstance();
							ScriptRunner.loadTables();
						}
						break;
					}
					case 1: {
						HudPanel.getInstance();
						HudPanel.init();
						break;
					}
					case 3: {
						Assets.getInstance().loadAll();
						break;
					}
					case 4: {
						GameView.getInstance().loadImages();
						break;
					}
					case 6: {
						if (Assets.textData == null) {
							Assets.getInstance().loadText();
						}
						break;
					}
					case 8: {
						Assets.preload();
						break;
					}
					case 10: {
						// case 10 has no break and the shared ++ still runs, so loadProgress ends
						// at 1; dispose drops the three images, which states 2 and 3 do not draw.
						this.loadProgress = 0;
						state = 2;
						this.dispose();
					}
				}
				++this.loadProgress;
				break;
			}
		}
	}

	private static void enterGameState() {
		state = 3;
		ComboMeter.play(0);
	}
}
