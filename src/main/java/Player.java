import javax.microedition.lcdui.Image;

public final class Player extends Sprite {

   public byte typeId;
   public byte subtypeId;
   public short amount;

   public Player(Image image, byte[][] regions, byte[][][] cells, byte[][] anims) {
      super(image, regions, cells, anims);
   }

   public final void step() {
   }

   public final void update() {
      this.animate();
   }

   /**
    * data layout: [2] frame, [3] type, [4] subtype, [5] amount, read unsigned as 0..255.
    */
   public final void loadData(byte[] data) {
      this.id = data[2];
      this.typeId = data[3];
      this.subtypeId = data[4];
      this.amount = (short)(data[5] & 255);
      // id must be a valid index into Assets.openedChests, otherwise the lookup throws.
      if(Assets.openedChests[this.id]) {
         this.setAnimation(1);
      } else {
         this.setAnimation(0);
      }

      this.boundBottom = 5;
      this.boundLeft = -12;
      this.boundRight = 12;
      this.boundTop = -12;
      this.kind = 32;
   }
}
