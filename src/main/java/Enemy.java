/*
 * Enemy is a Sprite whose update only advances its animation; loadData sets a fixed ±100 bounding
 * box, kind 2, and takes id from data[3].
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {

   public Enemy(Image image, byte[][] regions, byte[][][] cells, byte[][] anims) {
      super(image, regions, cells, anims);
   }

   public final void step() {
   }

   public final void update() {
      this.animate();
   }

   public final void loadData(byte[] data) {
      this.boundBottom = 100;
      this.boundLeft = -100;
      this.boundRight = 100;
      this.boundTop = -100;
      this.id = data[3];
      this.kind = 2;
   }
}
