package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {

    public char[] bannerText;
    public char[] exitLabel2;
    public char[][] keyLabels;
    public int levelId;
    public int endIndex;
    public int errorCode;
    public Animator hudRenderer;
    public int pendingError;
    public int lastIndex2;
    public int fadeAlpha;
    public int count;
    public int lastIndex;
    public int[] colorMap;
    public boolean finished;
    public boolean bonusUnlocked;
    public int totalScore;
    private boolean[][] flags;


    private char[][] labels2;
    private short[] shortBuffer;

    private int lastIndex4;
    private int stage;
    private int height;
    private boolean active;
    private int bonus;
    private int bonusTimer;
    private int gapY;
    private int answerValue;
    private int cursor;
    private GraphicsWrapper graphics;



    /**
     * Field order here must match load() exactly, with no tags or version. Any I/O failure
     * propagates through rethrow$ unchecked, so success is always true.
     */
    public final boolean save(DataOutputStream stream) {
      try {
         stream.writeUTF(new String(this.exitLabel2));
         int index = 0;
         int length;
         // A null colorMap is saved as zero entries, and keyLabels is then not read.
         if(this.colorMap != null) {
            length = this.colorMap.length;
         } else {
            length = 0;
         }

         stream.writeInt(length);

         while(true) {
            int limit;
            if(this.colorMap != null) {
                limit = this.colorMap.length;
            } else {
                limit = 0;
            }

            if(index >= limit) {
               stream.writeInt(this.lastIndex2);
               // Only the low 8 bits are stored; readByte sign-extends them, so 200 comes back as
               // -56.
               stream.writeByte(this.fadeAlpha);
               stream.writeUTF(new String(this.getLabelText(false)));
               stream.writeInt(this.errorCode);
               stream.writeInt(this.endIndex);
               // load() reads the two ints before this into setLayoutOrigin, and this one into
               // bonusTimer.
               stream.writeInt(this.getAvailable(true));
               stream.writeInt(this.lastIndex);
               stream.writeInt(this.count);

               int slot;
               // Both loops take their counts from the current array lengths, so load() must see
               // the same lengths to stay aligned.
               for(slot = 0; slot < this.hudRenderer.counters.length; ++slot) {
                  stream.writeInt(this.hudRenderer.getCounter(slot));
               }

               for(slot = 0; slot < this.hudRenderer.unlocked.length; ++slot) {
                  stream.writeBoolean(this.hudRenderer.isUnlocked(slot));
               }

               stream.writeBoolean(this.finished);
               stream.writeBoolean(this.bonusUnlocked);

               stream.writeInt(this.totalScore);

               int flag;
               // 13 entries in row 1, then 13 in row 2, the order load() reads them back.
               for(flag = 0; flag < 13; ++flag) {
                  stream.writeBoolean(this.isFlagged(flag, 1));
               }

               for(flag = 0; flag < 13; ++flag) {
                  stream.writeBoolean(this.isFlagged(flag, 2));
               }
               break;
            }

            stream.writeUTF(new String(this.keyLabels[index]));
            stream.writeInt(this.colorMap[index]);
            ++index;
         }

         return true;
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
   }


    // Restores the default high-score table and clears the session state
    public final void resetDefaults() {
        keyLabels = new char[10][];
        this.setOptions(new int[10]);
        // Ten entries in falling score order.
        insertEntry("ANNA".toCharArray(), 1000000);
        insertEntry("BORIS".toCharArray(), 950000);
        insertEntry("CARLA".toCharArray(), 900000);
        insertEntry("DENIS".toCharArray(), 850000);
        insertEntry("ELENA".toCharArray(), 800000);
        insertEntry("FELIX".toCharArray(), 780000);
        insertEntry("GRETA".toCharArray(), 700000);
        insertEntry("HUGO".toCharArray(), 650000);
        insertEntry("IRIS".toCharArray(), 600000);
        insertEntry("JONAS".toCharArray(), 550000);
        exitLabel2 = new char[0];
        hudRenderer.reset();

        // Only row 2 is cleared; row 1 keeps its values.
        for(int flag = 0; flag < 13; ++flag) {
            this.setFlag(flag, 2, false);
        }

        this.resetSession();
        this.setLayoutOrigin(-1, -1);
        this.pendingError = -1;
    }

    public final void load(DataInputStream stream) {
      try {
         int index = 0;
         int timer;
         this.exitLabel2 = stream.readUTF().toCharArray();
         // The saved count sets both array sizes, so the table can hold other than ten entries.
         int entryCount = stream.readInt();
         this.keyLabels = new char[entryCount][];
         this.setOptions(new int[entryCount]);

         while(true) {
            if(index < entryCount) {
               this.keyLabels[index] = stream.readUTF().toCharArray();
               this.colorMap[index] = stream.readInt();
               ++index;
               continue;
            }

            this.lastIndex2 = stream.readInt();
            this.fadeAlpha = stream.readByte();
            this.bannerText = stream.readUTF().toCharArray();
            this.setLayoutOrigin(stream.readInt(), stream.readInt());
            timer = stream.readInt();
            index = stream.readInt();
            this.bonusTimer = timer;
            this.lastIndex = index;
            this.count = stream.readInt();
            // Level is capped at 29, so a count of 40 gives level 29.
            this.levelId = Math.min(this.count, 29);

            int slot;
            for(slot = 0; slot < this.hudRenderer.counters.length; ++slot) {
               this.hudRenderer.setCounter(slot, stream.readInt());
            }

            for(slot = 0; slot < this.hudRenderer.unlocked.length; ++slot) {
               this.hudRenderer.setUnlocked(slot, stream.readBoolean());
            }

            this.finished = stream.readBoolean();
            this.bonusUnlocked = stream.readBoolean();

            this.totalScore = stream.readInt();

            for(slot = 0; slot < 13; ++slot) {
               this.setFlag(slot, 1, stream.readBoolean());
            }

            for(slot = 0; slot < 13; ++slot) {
               this.setFlag(slot, 2, stream.readBoolean());
            }

            return;
         }
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
   }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so checked exceptions pass through unchanged. The
        // return type only lets callers write throw; the method never returns.
        throw (T) thrown;
    }
}
