import javax.microedition.lcdui.Image;

/**
 * Enemy that patrols with periodic direction reversal, chases the selected unit on contact and
 * respawns at its home point after a catch.
 */
public final class Chaser extends Sprite {

  private int homeX;
  private int homeY;
  private byte respawnSeconds;
  private byte startDx;
  private byte startDy;
  private byte dx;
  private byte dy;
  private byte dxPeriod;
  private byte dyPeriod;
  private byte tickCount;
  private byte secondCount;
  private byte dxCounter;
  private byte dyCounter;
  // 0 patrol, 1 chase, 2 return home, 3 wait before respawn
  public byte state;
  public boolean paused = false;
  private byte speed = 2;
  private int distance;

  public Chaser(Image image, byte abyte0[][], byte abyte1[][][], byte abyte2[][])
  {
    super(image, abyte0, abyte1, abyte2);
    shape = 4;
    layer = 2;
  }

  /**
   * Reads group id, start velocity and flip periods from fixed indices 2 to 6; the record needs at
   * least seven bytes. The current position becomes home.
   */
  public final void init(byte aByte[])
  {
    homeX = x;
    homeY = y;
    groupId = aByte[2];
    startDx = dx = aByte[3];
    startDy = dy = aByte[4];
    dxPeriod = aByte[5];
    dyPeriod = aByte[6];
    respawnSeconds = 15;
    priority = 2;
    boundsMaxY = 0;
    boundsMinY = -15;
    boundsMaxX = 15;
    boundsMinX = -30;
  }

  public final void step()
  {
        if(paused) return;
      switch(state) {
        case 0:
            // A period of zero means the axis never reverses; otherwise the direction flips every
            // period steps.
            if(dxPeriod != 0) {
                if(dxCounter >= dxPeriod) {
                    dx = (byte)-dx;
                    dxCounter = 0;
                }
                dxCounter++;
            }
            if(dyPeriod != 0) {
                if(dyCounter >= dyPeriod) {
                    dy = (byte)-dy;
                    dyCounter = 0;
                }
                dyCounter++;
            }
            moveBy(dx, dy);
        if(collides(this, x, y, Army.units[Army.selected]))
            state = 1;
        break;

        case 1:
        if(Army.shadowMode) {
            switch(Army.units[Army.selected].limit) {
            case 0:
            case 1:
                if(x > ((Sprite) (Army.units[Army.selected])).x)
                    x += 2 * speed;
                else
                    x -= 2 * speed;
                break;

            case 2:
            // In shadow mode the chaser moves away from the selected unit on one axis only, at
            // double speed, picked by that unit's limit value; other limit values leave the
            // position unchanged.
            case 3:
                if(y > ((Sprite) (Army.units[Army.selected])).y)
                    y += 2 * speed;
                else
                    y -= 2 * speed;
                break;
            }
            distance = ImageLoader.square(x - ((Sprite) (Army.units[Army.selected])).x) + ImageLoader.square(y - ((Sprite) (Army.units[Army.selected])).y);
        // Squared distance, so 3500 is about 59 pixels; beyond it the chaser gives up and heads
        // home.
        if(distance > 3500)
              state = 2;
              // This break sits inside the shadow-mode block, so in shadow mode the normal pursuit
              // below never runs in the same step.
              break;
        }

        if(x > ((Sprite) (Army.units[Army.selected])).x)
            x -= speed;
        else
          x += speed;
          if(y > ((Sprite) (Army.units[Army.selected])).y)
            y -= speed;
          else
            y += speed;
          distance = ImageLoader.square(x - ((Sprite) (Army.units[Army.selected])).x) + ImageLoader.square(y - ((Sprite) (Army.units[Army.selected])).y);
          // Squared distances: beyond 1600 (40 px) it returns home, within 400 (20 px) it catches
          // the unit.
          if(distance > 1600)
            state = 2;
        else
        if(distance < 400) {
              // On a catch the group id is handed on before the menu opens, then the chaser hides
              // and starts the respawn timer from zero.
              FlowController.getInstance().pendingGroup = groupId;
              GameScene.getInstance().openMenu();
              GameScene.getInstance().overlayVisible = false;
              state = 3;
              setActive(false);
              secondCount = tickCount = 0;
        if(GameScene.menuOpen) {
                GameScene.effectVisible = false;
                GameView.getInstance().taskStep = 0;
              }
            }
            break;

        case 2:
        if(x > homeX)
            x--;
        else
          x++;
          if(y > homeY)
            y--;
          else
            y++;
          // Within 10 pixels of home it snaps exactly onto home and restarts patrol with the
          // starting direction and fresh flip counters.
          if(ImageLoader.square(x - homeX) + ImageLoader.square(y - homeY) < 100) {
              x = homeX;
            y = homeY;
            state = 0;
            dxCounter = dyCounter = 0;
            dx = startDx;
            dy = startDy;
        }
        // While returning, only the first squad unit re-triggers the chase, not the selected one.
        if(collides(this, x, y, Army.units[Army.squadIds[0]]))
            state = 1;
            break;

        case 3:
            tickCount++;
            // 25 ticks count as one second here, so with respawnSeconds 15 the chaser reappears
            // after 375 steps.
            if(tickCount == 25) {
                tickCount = 0;
                secondCount++;
                if(secondCount == respawnSeconds) {
                    state = 0;
                    setPosition(homeX, homeY);
                    dxCounter = dyCounter = 0;
                    dx = startDx;
                    dy = startDy;
                    setActive(true);
                }
            }
            break;
        }
  }

  /**
   * A paused chaser neither steps nor moves.
   */
  public final void update()
  {
      if(paused) return;
      super.move();
  }
}
