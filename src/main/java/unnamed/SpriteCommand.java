/*
 * Holds one level script command: an opcode and the short and byte parameters read for it from
 * level data. A caller sets opcode, then calls allocateArrays to size the parameter arrays from
 * GameEngine's tables, then readParams to fill them; the two must agree on which indices each
 * opcode uses. contains hit-tests the rectangle stored by opcodes 60 and 63. trigger activates the
 * command named by shortParams[0] through LevelScreen.
 */
package unnamed;

import java.io.IOException;

public final class SpriteCommand implements UiConstants {
   public byte opcode;
   public short[] shortParams;
   public byte[] byteParams;
   public boolean active;
   public short delay;

   /**
    * True for opcodes 60–69 and for any opcode outside 80–102; allocateArrays and readParams both
    * branch on it.
    */
   private boolean isGroupA() {
      if (opcode >= 60 && opcode <= 69) {
         return true;
      } else {
         return opcode >= 80 && opcode <= 102 ? false : true;
      }
   }

   /**
    * Sizes come from per-opcode tables in GameEngine, indexed from 60 or 80, and a count of 0
    * leaves that array null. The opcode must be set first, and the counts must cover every index
    * readParams writes. For example, opcode 82 needs at least 9 shorts, because readParams fills
    * shortParams[2] through [8].
    */
   final void allocateArrays() {
      int byteCount, shortCount;
      if (this.isGroupA()) {
         byteCount = GameEngine.byteCounts60[opcode - 60];
         shortCount = GameEngine.shortCounts60[opcode - 60];
      } else {
         byteCount = GameEngine.byteCounts80[opcode - 80];
         shortCount = GameEngine.shortCounts80[opcode - 80];
      }
      if (byteCount != 0) {
         this.byteParams = new byte[byteCount];
      }
      if (shortCount != 0) {
         this.shortParams = new short[shortCount];
      }
   }

   /**
    * Fields are read in stream order, which is not index order. Any change to a case must keep the
    * read sequence, or every later field falls out of step with the data.
    */
   final void readParams(ByteReader reader) throws IOException {
      this.delay = reader.readShort();
      // The group A header is an active flag (any byte above 0 means true), an id into
      // shortParams[0] and a flag into byteParams[0], both of which trigger reads later. Group B
      // starts inactive and stores its header short in shortParams[1].
      if (this.isGroupA()) {
         this.active = reader.read() > 0;
         this.shortParams[0] = reader.readShort();
         this.byteParams[0] = (byte) reader.read();
      } else {
         this.active = false;
         this.shortParams[1] = reader.readShort();
      }
      switch (opcode) {
         case 60:
            this.shortParams[3] = reader.readShort();
            this.shortParams[4] = reader.readShort();
            this.byteParams[1] = (byte) reader.read();
            this.shortParams[5] = reader.readShort();
            // The position is read after the size fields and then moved into level space; for
            // example a stored x of 10 with LevelScreen.marginLeft = 200 gives 210.
            this.shortParams[1] = reader.readShort();
            this.shortParams[2] = reader.readShort();
            // byteParams[2] is not in the stream, so it is zeroed here.
            this.byteParams[2] = 0;
            this.shortParams[1] += LevelScreen.marginLeft;
            this.shortParams[2] += LevelScreen.marginTop;
            break;
         case 61:
            this.shortParams[1] = reader.readShort();
            break;
         case 62:
            this.shortParams[1] = reader.readShort();
            break;
         case 63:
            // Opcode 63 has the same rectangle layout as 60, without the byte fields.
            this.shortParams[3] = reader.readShort();
            this.shortParams[4] = reader.readShort();
            this.shortParams[5] = reader.readShort();
            this.shortParams[1] = reader.readShort();
            this.shortParams[2] = reader.readShort();
            this.shortParams[1] += LevelScreen.marginLeft;
            this.shortParams[2] += LevelScreen.marginTop;
            break;
         case 64:
            this.byteParams[1] = (byte) reader.read();
            break;
         // Opcodes 65, 92 and 97 carry only the common header.
         case 65:
            break;
         case 66:
            this.byteParams[1] = (byte) reader.read();
            break;
         case 67:
            this.byteParams[1] = (byte) reader.read();
            break;
         case 68:
            this.byteParams[1] = (byte) reader.read();
            break;
         case 69:
            this.shortParams[1] = reader.readShort();
            break;
         case 80:
            this.shortParams[2] = reader.readShort();
            break;
         case 81:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            this.byteParams[1] = (byte) reader.read();
            this.byteParams[2] = (byte) reader.read();
            break;
         case 82:
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[4] = reader.readShort();
            this.shortParams[5] = reader.readShort();
            this.shortParams[6] = reader.readShort();
            this.shortParams[7] = reader.readShort();
            this.shortParams[8] = reader.readShort();
            break;
         case 83:
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[4] = reader.readShort();
            this.shortParams[5] = reader.readShort();
            this.shortParams[6] = reader.readShort();
            this.shortParams[7] = reader.readShort();
            break;
         case 84:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            this.byteParams[1] = (byte) reader.read();
            break;
         case 85:
            this.shortParams[2] = reader.readShort();
            break;
         case 86:
            this.byteParams[0] = (byte) reader.read();
            this.byteParams[1] = (byte) reader.read();
            this.byteParams[2] = (byte) reader.read();
            this.byteParams[3] = (byte) reader.read();
            this.byteParams[4] = (byte) reader.read();
            this.byteParams[5] = (byte) reader.read();
            break;
         case 87:
            // Opcodes 87, 90 and 94 read slot 4 before a position in slots 2 and 3, and that
            // position is shifted by the level margins just as for 60 and 63.
            this.shortParams[4] = reader.readShort();
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[2] += LevelScreen.marginLeft;
            this.shortParams[3] += LevelScreen.marginTop;
            break;
         case 88:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            break;
         case 89:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            break;
         case 90:
            this.shortParams[4] = reader.readShort();
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[2] += LevelScreen.marginLeft;
            this.shortParams[3] += LevelScreen.marginTop;
            break;
         case 91:
            this.shortParams[2] = reader.readShort();
            break;
         case 92:
            break;
         case 93:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            this.byteParams[1] = (byte) reader.read();
            break;
         case 94:
            this.shortParams[4] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[2] += LevelScreen.marginLeft;
            this.shortParams[3] += LevelScreen.marginTop;
            break;
         case 95:
            this.byteParams[0] = (byte) reader.read();
            this.byteParams[1] = (byte) reader.read();
            this.byteParams[2] = (byte) reader.read();
            break;
         case 96:
            this.shortParams[2] = reader.readShort();
            break;
         case 97:
            break;
         case 98:
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            break;
         case 99:
            this.shortParams[2] = reader.readShort();
            this.byteParams[0] = (byte) reader.read();
            break;
         case 100:
            this.shortParams[2] = reader.readShort();
            break;
         case 101:
            this.shortParams[2] = reader.readShort();
            this.shortParams[3] = reader.readShort();
            this.shortParams[4] = reader.readShort();
            break;
         case 102:
            this.byteParams[0] = (byte) reader.read();
            break;
      }
   }

   /**
    * Inclusive hit test against the rectangle that opcodes 60 and 63 store in shortParams[1] to
    * [4]. With left 210, top 50, width 20 and height 10, the point (230, 60) hits and (231, 60)
    * misses. For any other opcode the rectangle stays at zero size at the origin, so only (0, 0)
    * hits.
    */
   final boolean contains(int x, int y) {
      short left = 0;
      short top = 0;
      short width = 0;
      short height = 0;
      switch (opcode) {
         case 60:
            left = shortParams[1];
            top = shortParams[2];
            width = shortParams[3];
            height = shortParams[4];
            break;
         case 63:
            left = shortParams[1];
            top = shortParams[2];
            width = shortParams[3];
            height = shortParams[4];
            break;
      }
      // The short sums are computed in int, so they cannot wrap.
      return !(x < left || y < top || x > left + width || y > top + height);
   }

   /**
    * Activates the command whose id is in shortParams[0] unless that command is already active,
    * and sets the target's shortParams[0] to 0 when it does. If byteParams[0] is above 0, this
    * command is then switched off.
    */
   final void trigger() {
      SpriteCommand sc;
      if (!(sc = LevelScreen.findScriptById(shortParams[0])).active) {
         sc.active = true;
         sc.shortParams[0] = 0;
      }
      if (byteParams[0] > 0) {
         this.active = false;
      }
   }
}
