/*
 * Holds one game actor whose behaviour is chosen by the integer kind, with its kind-specific data
 * kept in the byteStats, shortStats and intStats arrays. decode fills a new actor from a creation
 * record, and tick2 then hands the state it read to the kind's handler. save and load write and
 * read the runtime state to a SaveStream in the same order. startAnimation, advanceAnimation, drawBody and
 * getBounds share the graphic in GameEngine.sprites at spriteIndex, so spriteIndex must be set
 * before any of them runs. The flags field is shared: bits 0x200 and 0x1000 hold animation status,
 * and the low three bits are passed to the drawing call.
 */
package unnamed;

public final class Sprite implements ViewMetrics {

   /*
    * cache: Frame bounds last copied from Sprite2.offsets, reused by computeBounds until the frame,
    * graphic index or mode changes.
    */
   /*
    * lastX: Key for the bounds cache: holds the frame number, and -1 means nothing is cached yet.
    */
   /*
    * lastY: Key for the bounds cache: holds the graphic index the cache was filled from.
    */

   /*
    * delay: Ticks left before advanceAnimation moves to the next frame; 0 stops the animation and makes
    * isAnimFinished report true.
    */

   /**
    * Returns {@code true} for the kinds that count as movable.
    *
    * @return whether this sprite is movable
    */
   final boolean isMovable() {
      // Kinds not in this list, including 0, 9's neighbours and 33, are never movable, so a new
      // movable kind must be added here by hand.
      if (this.kind == 2 || this.kind == 7 || this.kind == 9 || this.kind == 19 || this.kind == 12 || this.kind == 34 || this.kind == 16 || this.kind == 32 || this.kind == 31 || this.kind == 40 || this.kind == 35 || this.kind == 51) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads this sprite's initial data from {@code reader} and applies its kind-specific defaults.
    * Read errors are swallowed.
    *
    * @param reader the record reader
    * @return this sprite
    */
   final Sprite decode(RecordReader reader) {
      try {
         // Every kind starts with slot and position as three shorts; the kind-specific fields
         // follow in a fixed order that must match the record layout byte for byte.
         this.slot = reader.readShort();
         this.posX = reader.readShort();
         this.posY = reader.readShort();
         switch(this.kind) {
         case 0:
            byte direction = (byte)reader.read();
            // Integer.MIN_VALUE is the same value tick2 puts in state before it calls a handler.
            this.state = Integer.MIN_VALUE;
            this.timer = 0;
            this.flags |= 65536;
            this.setPosition(this.posX, this.posY, direction);
            break;
         case 2:
            this.byteStats[0] = (byte)reader.read();
            this.state = (byte)reader.read();
            this.byteStats[1] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.intStats[10] = reader.nextInt();
            this.byteStats[9] = (byte)reader.read();
            this.byteStats[10] = (byte)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[6] = reader.readShort();
            this.shortStats[7] = reader.readShort();
            this.shortStats[0] = reader.readShort();
            this.shortStats[8] = reader.readShort();
            this.shortStats[9] = reader.readShort();
            this.shortStats[10] = reader.readShort();
            // A stored state of -1 becomes state 0 with bit 16 set in flags, so later code sees a
            // non-negative state.
            if(this.state == -1) {
               this.flags |= 16;
               this.state = 0;
            }

            // && binds tighter than ||, so speed is 0 when byteStats[1] is 10, or when it is 13
            // and byteStats[3] is none of 13, 18 and 16. For example, byteStats[1] = 13 with
            // byteStats[3] = 18 falls to the else branch and gets speed 1, and byteStats[1] = 12
            // gets speed 2.
            if(this.byteStats[1] == 10 || this.byteStats[1] == 13 && this.byteStats[3] != 13 && this.byteStats[3] != 18 && this.byteStats[3] != 16) {
               this.speed = 0;
            } else {
               this.speed = this.byteStats[1] == 12 ? 2 : 1;
            }

            this.intStats[11] = 54;
            this.shortStats[2] = 64;
            this.shortStats[3] = 800;
            this.shortStats[4] = 30;
            this.shortStats[5] = 25;
            // Maps byteStats[1] to byteStats[5]. Values outside 0 to 13 reach the default and
            // leave byteStats[5] unchanged; the position of default among the cases does not
            // affect this. Types 6, 8, 9 and 12 also set bit 1024 in flags.
            switch(this.byteStats[1]) {
            case 0:
               this.byteStats[5] = 5;
               break;
            case 1:
               this.byteStats[5] = 2;
               break;
            case 2:
               this.byteStats[5] = 4;
               break;
            case 3:
               this.byteStats[5] = 3;
               break;
            case 4:
               this.byteStats[5] = 8;
               break;
            case 5:
               this.byteStats[5] = 1;
               break;
            case 6:
            case 8:
            case 9:
               this.byteStats[5] = 0;
               this.byteStats[4] = 0;
               this.flags |= 1024;
               break;
            case 7:
               this.byteStats[5] = 12;
               break;
            default:
               break;
            case 10:
               this.byteStats[5] = 0;
               break;
            case 11:
               this.byteStats[5] = 9;
               break;
            case 12:
               this.flags |= 1024;
               this.byteStats[5] = 0;
               break;
            case 13:
               this.byteStats[5] = 10;
            }
            break;
         case 3:
         case 15:
         case 16:
            this.spriteIndex = reader.read();
            this.animId = reader.read();
            // The flag byte is ORed in, so bits set earlier, such as those from the constructor,
            // survive.
            this.flags |= reader.read();
            this.speed = reader.read();
            // Only kind 15 carries one extra byte; kinds 3 and 16 stop after speed.
            if(this.kind == 15) {
               this.byteStats[0] = (byte)reader.read();
            }
            break;
         case 5:
            this.spriteIndex = reader.read();
            this.animId = reader.read();
            this.flags |= reader.read();
            this.speed = reader.read();
            break;
         case 7:
            this.shortStats[0] = (short)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            this.state = reader.read();
            if(this.state == 1) {
               this.flags |= 8;
            }

            this.shortStats[3] = (short)reader.read();
            this.shortStats[4] = reader.readShort();
            this.shortStats[5] = (short)reader.read();
            this.shortStats[6] = reader.readShort();
            // When shortStats[6] is -1, shortStats[5] takes the list length read into
            // shortStats[0].
            if(this.shortStats[6] == -1) {
               this.shortStats[5] = this.shortStats[0];
            }

            // intStats is replaced by an array sized from the first byte read, then filled with
            // that many shorts, so a length of 0 gives an empty array and reads nothing more.
            this.intStats = new int[this.shortStats[0]];

            for(int i = 0; i < this.shortStats[0]; ++i) {
               this.intStats[i] = reader.readShort();
            }
            break;
         case 9:
            this.setFacing(reader.read());
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.shortStats[6] = reader.readShort();
            // Masked with 255 so the byte is kept unsigned; bit 64 is tested below.
            this.shortStats[5] = (short)(reader.read() & 255);
            this.shortStats[2] = reader.readShort();
            this.byteStats[4] = (byte)reader.read();
            this.byteStats[5] = (byte)reader.read();
            this.shortStats[15] = reader.readShort();
            // byteStats[3] indexes TBL_STATE_ANIMATIONS, so it must be 0 to 9 or the lookup throws and the
            // swallowed exception ends decoding here.
            this.spriteIndex = TBL_STATE_ANIMATIONS[this.byteStats[3]];
            this.shortStats[9] = this.shortStats[6];
            this.flags |= 131072;
            this.shortStats[16] = this.shortStats[6];
            if((this.shortStats[5] & 64) != 0) {
               this.byteStats[6] = 4;
            }

            // The spawn position is kept in shortStats[10] and shortStats[11] before the target
            // position is chosen.
            this.shortStats[10] = (short)this.posX;
            this.shortStats[11] = (short)this.posY;
            Sprite target;
            // A positive id in shortStats[2] copies that unit's position into shortStats[0] and
            // shortStats[1]. If no unit is found, both keep their earlier values; an id of 0 or
            // less uses this sprite's own position.
            if(this.shortStats[2] > 0) {
               if((target = GameEngine.findUnitById(this.shortStats[2])) != null) {
                  this.shortStats[0] = (short)target.posX;
                  this.shortStats[1] = (short)target.posY;
               }
            } else {
               this.shortStats[0] = (short)this.posX;
               this.shortStats[1] = (short)this.posY;
            }

            this.shortStats[19] = 0;
            // Bits 0 to 9 of shortStats[19] are set from byteStats[5] / 10: the list 0..9 is put
            // in a random order and bit j is set when lootList[j] is below that value. For
            // example, byteStats[5] = 35 gives 3, so the entries 0, 1 and 2 set exactly three
            // randomly placed bits.
            if(this.byteStats[5] >= 10) {
               int[] lootList;
               for(int i = (lootList = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).length - 1; i > 1; --i) {
                  int randomIdx = Math.abs(GameEngine.random.nextInt()) % i; // shuffle
                  int tmp = lootList[i];
                  lootList[i] = lootList[randomIdx];
                  lootList[randomIdx] = tmp;
               }

               int percent = this.byteStats[5] / 10;
               for(int j = 0; j < 10; ++j) {
                  if(lootList[j] < percent) {
                     this.shortStats[19] |= 1 << j;
                  }
               }
            }

            if(this.byteStats[2] == 8) {
               this.speed = 2;
            }

            // Kind 9 finishes decoding by entering state 1 directly; tick2 later applies the state
            // that was read.
            this.setState2(1);
            break;
         case 10:
            this.byteStats[0] = (byte)reader.read();
            this.shortStats[0] = reader.readShort();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            break;
         case 12:
            this.setFacing(reader.read());
            this.byteStats[8] = (byte)reader.read();
            this.byteStats[12] = (byte)reader.read();
            // byteStats[12] indexes TBL_STATE_TIMES, so it must be 0 to 6.
            this.spriteIndex = TBL_STATE_TIMES[this.byteStats[12]];
            this.byteStats[9] = (byte)reader.read();
            this.state = reader.read() & 255;
            if(this.state == 0) {
               this.flags |= 16;
            }

            this.byteStats[19] = (byte)reader.read();
            // byteStats[19] is capped at 10.
            if(this.byteStats[19] > 10) {
               this.byteStats[19] = 10;
            }

            this.byteStats[10] = (byte)reader.read();
            this.byteStats[11] = (byte)reader.read();
            // Two derived values come from byteStats[11]: for example, 12 gives 6 in byteStats[18]
            // and 3 in byteStats[20].
            this.byteStats[18] = (byte)(this.byteStats[11] >> 1);
            this.byteStats[20] = (byte)(this.byteStats[11] >> 2);
            this.shortStats[2] = reader.readShort();
            // The value read into shortStats[2] is also kept in shortStats[5] and shortStats[3];
            // load uses shortStats[5] to restore shortStats[2].
            this.shortStats[5] = this.shortStats[2];
            this.shortStats[3] = this.shortStats[2];
            this.byteStats[24] = (byte)reader.read();
            this.byteStats[23] = (byte)reader.read();
            this.shortStats[4] = reader.readShort();
            this.shortStats[6] = reader.readShort();
            this.byteStats[26] = (byte)reader.read();
            this.intStats[0] = reader.nextInt();
            this.shortStats[15] = reader.readShort();
            this.shortStats[16] = (byte)reader.read();
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            if(this.byteStats[8] == 3) {
               this.byteStats[4] = 30;
            }

            // There is no break here, so kind 12 falls into the following empty cases and leaves
            // the switch without further effect.
            this.timer = 0;
         case 4:
         case 6:
         case 8:
         case 11:
         case 13:
         case 14:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 33:
         case 36:
         case 38:
         case 39:
         case 41:
         case 42:
         case 43:
         case 44:
         default:
            break;
         case 19:
            this.byteStats[0] = (byte)reader.read();
            // The second byte is shifted into flags at bit 22 and up, so it does not touch the
            // lower bits used for animation and drawing.
            this.flags |= reader.read() << 22;
            this.shortStats[0] = reader.readShort();
            // init runs after byteStats[0] and the position are set, because it receives them as
            // arguments.
            this.init((short)this.byteStats[0], this.posX, this.posY, this.posX, this.posY, -1);
            this.byteStats[2] = 1;
            break;
         case 31:
            this.setFacing(reader.read());
            this.state = 2;
            this.spriteIndex = 18;
            // Kinds 31 and 32 remember their start position in shortStats[0] and shortStats[1].
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            this.byteStats[0] = (byte)reader.read();
            this.flags |= reader.read();
            this.timer = 0;
            break;
         case 32:
            this.setFacing(reader.read());
            this.state = 2;
            this.spriteIndex = 19;
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            this.timer = 0;
            break;
         case 34:
            this.byteStats[0] = (byte)reader.read();
            // byteStats[0] indexes TBL_IDS, so only 0 and 1 are valid.
            this.spriteIndex = TBL_IDS[this.byteStats[0]];
            this.state = this.byteStats[2] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = -1;
            this.shortStats[2] = -1;
            this.target = null;
            break;
         case 35:
            this.setFacing(reader.read());
            // State is read as an unsigned byte, 0 to 255.
            this.state = reader.read() & 255;
            this.shortStats[2] = reader.readShort();
            this.shortStats[23] = reader.readShort();
            this.shortStats[24] = reader.readShort();
            this.spriteIndex = 24;
            this.timer = 0;
            break;
         case 37:
            // The inner try means a record without this short still gets the defaults below
            // instead of stopping decoding.
            try {
               this.shortStats[15] = reader.readShort();
            } catch (Exception e) {}

            this.flags |= 16;
            this.intStats[0] = 0;
            this.intStats[1] = -1;
            this.intStats[2] = 0;
            this.intStats[3] = 0;
            this.intStats[4] = 0;
            break;
         case 40:
            this.byteStats[0] = (byte)reader.read();
            this.byteStats[1] = (byte)reader.read();
            this.byteStats[4] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.shortStats[0] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            this.timer = 0;
            // A first byte of 0 starts in state 1; any other value starts in state 5.
            if(this.byteStats[1] == 0) {
               this.state = 1;
            } else {
               this.state = 5;
            }

            this.spriteIndex = 46;
            break;
         case 51:
            // One byte is consumed here so the reader moves on, but state always starts at 0.
            this.state = (byte)reader.read();
            this.state = 0;
            this.byteStats[0] = (byte)reader.read();
            // shortStats[0] and shortStats[1] start at -1.
            this.shortStats[0] = -1;
            this.shortStats[1] = -1;
            this.shortStats[2] = reader.readShort();
            this.shortStats[5] = reader.readShort();
            this.timer = 0;
            this.spriteIndex = 55;
            break;
         case 52:
            this.shortStats[0] = (short)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            // Same count-prefixed layout as kind 7: one length byte, then that many shorts into a
            // new intStats.
            this.intStats = new int[this.shortStats[0]];

            for(int i = 0; i < this.shortStats[0]; ++i) {
               this.intStats[i] = reader.readShort();
            }
            break;
         case 53:
            this.byteStats[0] = (byte)reader.read();
         }
      } catch (Exception e) {}

      // If reading fails, the fields read so far keep their new values, the rest keep what they
      // held before, and the sprite is still returned.
      return this;
   }

   /**
    * Applies this sprite's pending state through the handler that matches its kind.
    */
   final void tick2() {
      switch(this.kind) {
      case 0:
         this.setAction(0);
         return;
      case 1:
      case 3:
      case 4:
      case 6:
      case 8:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      default:
         break;
      case 2:
         // Each handler below follows the same pattern: the pending state moves into a local, the
         // field is set to Integer.MIN_VALUE, and the handler receives the local as its argument.
         int n = this.state;
         this.state = Integer.MIN_VALUE;
         this.setMode(n);
         // When type 7 ends up in state 6, it spawns 4 plus GameEngine.randomBelow(4) children of
         // kind 33. Each child gets its index and the total so initPath can place it, points its
         // target back at this sprite, and has its own pending state applied by tick2 before
         // GameEngine.addActor adds it.
         if (this.byteStats[1] == 7 && this.state == 6) {
            int count = 4 + GameEngine.randomBelow(4);
            for (int i = 0; i < count; i++) {
               Sprite child = new Sprite(33);
               child.initGrabber(this.posX, this.posY, i, count, false);
               child.target = this;
               child.tick2();
               GameEngine.addActor(child);
            }
         }
         return;
      case 5:
      case 19:
         this.startAnimation(this.animId);
         return;
      case 9:
         int n1 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setState2(n1);
         return;
      case 12:
         // The animation is chosen before the state handler runs: kind 12 uses animation 4 plus
         // its facing, and kinds 31 and 32 use the facing itself.
         this.startAnimation(4 + this.getFacing());
         int n12 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setState(n12);
         return;
      case 31:
         this.startAnimation(0 + this.getFacing());
         int n31 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setState3(n31);
         return;
      case 32:
         this.startAnimation(0 + this.getFacing());
         int n32 = this.state;
         this.state = Integer.MIN_VALUE;
         this.changeState(n32);
         return;
      case 33:
         int n33 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setGrabberState(n33);
         return;
      case 34:
         this.startAnimation(0);
         int n34 = this.state;
         this.state = Integer.MIN_VALUE;
         this.changeShooterState(n34);
         return;
      case 35:
         int n35 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setState4(n35);
         return;
      case 36:
         this.startAnimation(this.animId);
         return;
      case 37:
         this.changeState2(0);
         return;
      case 38:
         this.startAnimation(this.animId);
         return;
      case 40:
         int n40 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setMoveState(n40);
         return;
      case 51:
         // Reuses the local n1 declared in the kind 9 case; this is legal because all cases share
         // one switch scope.
         n1 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setPatrolState(n1);
         return;
      case 52:
      case 53:
         return;
      }

   }

   /**
    * Restores the saved runtime state of this sprite from {@code item}. A stored state of -1 removes the
    * sprite instead.
    *
    * @param item the saved-state item
    * @return this sprite, or {@code null} if it was removed
    */
   final Sprite load(SaveStream item) {
      byte state;
      // The first byte is the saved state, and -1 marks a removed sprite. Callers must handle the
      // null return, because the actor has already been removed from GameEngine.
      if((state = item.readByte()) == -1) {
         GameEngine.removeActor(this);
         return null;
      } else {
         // Reads must follow the exact order save writes: state byte, slot short, flags int, then
         // the kind's own fields.
         this.slot = item.readShort();
         this.flags = item.readInt();
         int i;
         if(this.kind == 2) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.state = state;

            for(i = 0; i < 5; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // Kind 2 reapplies the frame for its restored state once its stats are read back.
            this.applyFrame(this.state);
         } else if(this.kind == 34) {
            // Kind 34 restores only slot and flags; its saved state byte is read but not used.
            ;
         } else if(this.kind == 32) {
            this.posX = item.readShort();
            this.posY = item.readShort();

            for(i = 0; i <= 0; ++i) {
               this.byteStats[0] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }
         } else if(this.kind == 31) {
            this.posX = item.readShort();
            this.posY = item.readShort();

            for(i = 0; i <= 0; ++i) {
               this.byteStats[0] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }
         } else if(this.kind == 19) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            // spriteIndex is read before startAnimation because startAnimation looks up the
            // graphic by spriteIndex. The animation restarts at step 0 rather than at the saved
            // step.
            this.spriteIndex = item.readShort();
            this.startAnimation(item.readShort());
            this.state = state;

            for(i = 0; i < 4; ++i) {
               this.byteStats[i] = item.readByte();
            }
         } else if(this.kind == 9) {
            this.state = state;
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.spriteIndex = item.readShort();

            for(i = 0; i < 11; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 21; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // shortStats[6] is rebuilt from shortStats[9], which decode set to the same value.
            this.shortStats[6] = this.shortStats[9];
            // States 12 and 5 are not restored as they are: both resume as state 1, and 12 also
            // resets shortStats[14] to -1.
            if(this.state == 12) {
               this.state = 1;
               this.shortStats[14] = -1;
            }

            if(this.state == 5) {
               this.state = 1;
            }
         } else if(this.kind == 12) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.spriteIndex = item.readShort();

            for(i = 0; i < 8; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 5; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // When byteStats[7] is 1, the sprite is reset to type 2: byteStats[8] and
            // byteStats[12] become 2, spriteIndex becomes TBL_STATE_TIMES[2], which is 4, and defaults
            // are applied again.
            if(this.byteStats[7] == 1) {
               this.byteStats[8] = 2;
               this.byteStats[12] = 2;
               this.spriteIndex = TBL_STATE_TIMES[this.byteStats[12]];
               this.initDefaults();
               // After the reset, any saved state other than 12 or 16 becomes 1 when shortStats[2]
               // is positive.
               if(state != 12 && state != 16 && this.shortStats[2] > 0) {
                  state = 1;
               }

               // The field is cleared to Integer.MIN_VALUE, but the local state still carries the
               // value that setState receives below.
               this.state = Integer.MIN_VALUE;
            }

            // When GameEngine.confirmed is set, a positive shortStats[2] is restored to the value
            // decode kept in shortStats[5].
            if(GameEngine.confirmed && this.shortStats[2] > 0) {
               this.shortStats[2] = this.shortStats[5];
            }

            // Kind 12 enters its state through setState instead of a direct assignment, so that
            // setState's handling runs on load.
            this.setState(state);
         } else if(this.kind == 51) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.state = state;
            this.shortStats[4] = item.readShort();
            // A saved shortStats[4] of 2 restarts the attack straight away.
            if(this.shortStats[4] == 2) {
               this.startAttack();
            }
         } else {
            this.state = state;
         }

         return this;
      }
   }

   /**
    * Writes this sprite's runtime state (state, slot, flags, position and its kind-specific fields) into
    * {@code item}, in the order {@link #load} reads it.
    *
    * @param item the destination item
    * @return this sprite
    */
   final Sprite save(SaveStream item) {
      // The state is cut to one byte and the slot to a short, so only values in those ranges
      // survive a round trip through load.
      item.writeByte((byte)this.state);
      item.writeShort((short)this.slot);
      item.writeInt(this.flags);
      // Each branch writes the same fields, in the same order, that the matching branch of load
      // reads. Kinds with no branch here, 34 among them, save only state, slot and flags.
      if(this.kind == 2) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i < 5; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 32) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i <= 0; ++i) {
            item.writeByte(this.byteStats[0]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 31) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i <= 0; ++i) {
            item.writeByte(this.byteStats[0]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 19) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);
         // Saves animId but not animStep, so a restored kind 19 animation starts from its first
         // frame.
         item.writeShort((short)this.animId);

         for(int i = 0; i < 4; ++i) {
            item.writeByte(this.byteStats[i]);
         }
      } else if(this.kind == 9) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);

         for(int i = 0; i < 11; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         // Kind 9 saves shortStats 0 to 20, which covers indices 9, 14, 15, 16 and 19 set by
         // decode.
         for(int i = 0; i < 21; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 12) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);

         for(int i = 0; i < 8; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         for(int i = 0; i < 5; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 51) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         // Kind 51 saves only position and shortStats[4], the field load checks to restart an
         // attack.
         item.writeShort(this.shortStats[4]);
      }

      return this;
   }

   /**
    * Starts the given animation from its first frame. The frame delay is taken from the graphic when it
    * has flag 0x1000, otherwise it is 1.
    */
   public final void startAnimation(int animId) {
      this.animId = animId;
      this.animStep = 0;
      // spriteIndex must point to a valid entry in GameEngine.sprites before this is called.
      Sprite2 graphic = GameEngine.sprites[this.spriteIndex];
      this.delay = (graphic.flags & 0x1000) != 0 ? graphic.frameDuration(this.animId, this.animStep) : 1;
      // Clearing 0x200 means isAnimFinished reports false until the new animation finishes, unless
      // the delay is 0.
      this.flags &= ~0x200;
   }

   /**
    * Advances the animation by one tick. When the delay runs out the next frame is chosen; past the last
    * frame the animation wraps to 0, or stays on the last frame if flag 0x1000 is set, and flag 0x200 marks
    * it as finished.
    */
   private void advanceAnimation() {
      // 4608 is 0x1000 plus 0x200: an animation held on its last frame that has already finished
      // is frozen. A delay of 0 also stops stepping.
      if (this.delay == 0 || (this.flags & 4608) == 4608) {
         return;
      }
      // The finished bit is cleared each tick, so it stays set only for the tick on which the
      // animation ends.
      this.flags &= ~0x200;
      this.delay--;
      if (this.delay <= 0) {
         Sprite2 graphic = GameEngine.sprites[this.spriteIndex];
         this.animStep++;
         // For example, with 3 frames and animStep 2, the step moves to 3 and goes out of range.
         // It wraps to 0, or goes back to 2 when 0x1000 is set, and 0x200 is raised either way.
         if (this.animStep >= graphic.getFrameCount(this.animId)) {
            if ((this.flags & 4096) != 0) {
               this.animStep--;
            } else {
               this.animStep = 0;
            }
            this.flags |= 512;
         }
         // The new delay comes from the graphic for the frame now shown. If frameDelay returns 0,
         // the animation stops advancing.
         this.delay = graphic.frameDuration(this.animId, this.animStep);
      }
   }

   // An animation counts as finished when it has no delay or flag 0x200 is set.
   private boolean isAnimFinished() {
      if (this.delay == 0 || (this.flags & 512) != 0) {
         return true;
      }
      return false;
   }

   private void drawBody(CanvasPainter canvas) {
      Sprite2 graphic = GameEngine.sprites[this.spriteIndex];
      Sprite2.bindPainter(canvas);
      // Draws in screen space by subtracting the scroll offset from the world position; the low
      // three bits of flags are passed as the draw mode.
      graphic.drawAnimation(this.animId, this.animStep, this.posX - GameEngine.dline, this.posY - GameEngine.skyColor, this.flags & 7);
   }

   /**
    * Returns the bounds of this sprite's current frame, offset by its position.
    *
    * @return the four-element bounds array
    */
   public final int[] getBounds() {
      Sprite2 graphic = GameEngine.sprites[this.spriteIndex];
      // The frame bounds come from the current animation and step, with mode 0, and are offset by
      // the sprite's world position.
      return computeBounds(this.spriteIndex, graphic.getFrameIndex(this.animId, this.animStep), 0, this.posX, this.posY);
   }

   private int[] computeBounds(int index, int frame, int mode, int originX, int originY) {
      // The cache is refilled when it is empty, when the frame key is -1, or when the frame,
      // graphic index or mode differs from the stored keys. Otherwise the copied offsets are
      // reused without calling setFrame.
      if (this.cache == null || this.lastX == -1 || frame != this.lastX || index != this.lastY || mode != this.cachedMode) {
         GameEngine.sprites[index].setFrame(frame, 0, 0, mode);
         this.lastX = (short)frame;
         this.lastY = (short)index;
         this.cachedMode = mode;
         if (this.cache == null) {
            this.cache = new int[4];
         }
         // setFrame leaves its results in the shared Sprite2.offsets, so they are copied out at
         // once, before another sprite's call overwrites them.
         System.arraycopy(Sprite2.coords, 0, this.cache, 0, Sprite2.coords.length);
      }
      // A new array is returned each time, so callers can change it without touching the cache.
      // For example, a cache of {-8, -16, 8, 0} at position (100, 50) gives {92, 34, 108, 50},
      // with X values in slots 0 and 2 and Y values in slots 1 and 3.
      int[] bounds = new int[4];
      bounds[1] = this.cache[1] + originY;
      bounds[3] = this.cache[3] + originY;
      bounds[0] = this.cache[0] + originX;
      bounds[2] = this.cache[2] + originX;
      return bounds;
   }

   /**
    * A downed kind 9 ally (state 5) can only be revived with command 27, so the game is lost at once
    * when the player lacks that ability bit.
    */
   static boolean cannotRevive() {
      return (GameEngine.player.intStats[10] & 0x8000000) == 0;
   }
}
