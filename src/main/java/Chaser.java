/*
 * An enemy sprite that patrols near its spawn point and starts chasing the selected army unit when
 * it touches it. It walks back home once that unit is far enough away, and starts an encounter
 * when it gets close. step runs a four-state machine held in state and resets the patrol from the
 * home point and starting velocity that loadData recorded. update only advances the animation, and
 * both methods do nothing while paused. loadData must run after the position is set, because it
 * copies posX and posY as home.
 */
import javax.microedition.lcdui.Image;

public final class Chaser extends Sprite {

  private int homeX;
  private int homeY;
  /**
   * Counted in groups of 25 step calls during state 3; loadData sets it to 15.
   */
  private byte respawnSeconds;
  private byte startDx;
  private byte startDy;
  private byte dx;
  private byte dy;
  /**
   * Number of patrol steps between sign flips of dx; zero keeps dx fixed.
   */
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

  public Chaser(Image image, byte regions[][], byte cells[][][], byte anims[][])
  {
    super(image, regions, cells, anims);
    kind = 4;
    frameDelay = 2;
  }

  public final void loadData(byte data[])
  {
    homeX = posX;
    homeY = posY;
    id = data[2];
    // Data bytes 2 to 6 hold the id, the starting dx and dy, and the two flip periods. The
    // starting values are kept so a return or respawn can restore the patrol.
    startDx = dx = data[3];
    startDy = dy = data[4];
    dxPeriod = data[5];
    dyPeriod = data[6];
    respawnSeconds = 15;
    depthOffset = 2;
    boundBottom = 0;
    boundTop = -15;
    boundRight = 15;
    boundLeft = -30;
  }

  public final void step()
  {
        if(paused) return;
      switch(state) {
        case 0:
            if(dxPeriod != 0) {
                // The counter is checked before it is incremented. With period 3 and a counter of
                // 0, steps 1 to 3 move with dx, steps 4 to 6 with -dx, and so on.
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
        if(collides(this, posX, posY, Army.units[Army.selected]))
            state = 1;
        break;

        case 1:
        if(Army.shadowMode) {
            switch(Army.units[Army.selected].direction) {
            case 0:
            case 1:
                if(posX > Army.units[Army.selected].posX)
                    posX += 2 * speed;
                else
                    posX -= 2 * speed;
                break;

            case 2:
            // In shadow mode the chaser moves away from the selected unit on one axis only, at
            // double speed, picked by that unit's direction value; other direction values leave the
            // position unchanged.
            case 3:
                if(posY > Army.units[Army.selected].posY)
                    posY += 2 * speed;
                else
                    posY -= 2 * speed;
                break;
            }
            distance = ImageLoader.square(posX - Army.units[Army.selected].posX) + ImageLoader.square(posY - Army.units[Army.selected].posY);
        // The break is unconditional, so a shadow-mode step always ends here and the approach
        // below runs only while shadow mode is off.
        if(distance > 3500)
              state = 2;
              break;
        }

        if(posX > Army.units[Army.selected].posX)
            posX -= speed;
        else
          posX += speed;
          if(posY > Army.units[Army.selected].posY)
            posY -= speed;
          else
            posY += speed;
          distance = ImageLoader.square(posX - Army.units[Army.selected].posX) + ImageLoader.square(posY - Army.units[Army.selected].posY);
          // Beyond 1600 the chaser gives up and heads home. Under 400 it starts an encounter and
          // deactivates itself until the wait in state 3 ends.
          if(distance > 1600)
            state = 2;
        else
        if(distance < 400) {
              FlowController.getInstance().encounterGroup = id;
              GameScene.getInstance().openMenu();
              GameScene.getInstance().overlayVisible = false;
              state = 3;
              setActive(false);
              secondCount = tickCount = 0;
        if(GameScene.menuOpen) {
                GameScene.messageVisible = false;
                GameView.getInstance().taskStep = 0;
              }
            }
            break;

        case 2:
        if(posX > homeX)
            posX--;
        else
          posX++;
          if(posY > homeY)
            posY--;
          else
            posY++;
          // Each return step moves one pixel per axis. Within 100 of home it snaps there and
          // restarts the patrol with cleared counters.
          if(ImageLoader.square(posX - homeX) + ImageLoader.square(posY - homeY) < 100) {
              posX = homeX;
            posY = homeY;
            state = 0;
            dxCounter = dyCounter = 0;
            dx = startDx;
            dy = startDy;
        }
        // While returning, touching the first unit in Army.squadIds starts the chase again.
        if(collides(this, posX, posY, Army.units[Army.squadIds[0]]))
            state = 1;
            break;

        case 3:
            tickCount++;
            // 25 steps count as one second, so with respawnSeconds at 15 the chaser reappears at
            // home, active, after 375 steps.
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

  public final void update()
  {
      if(paused) return;
      super.animate();
  }
}
