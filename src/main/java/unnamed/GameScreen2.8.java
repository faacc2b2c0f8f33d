package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {
   public Main game;
   public boolean paused;
   public boolean dirty;
   public boolean dataLoaded;
   public boolean loadDone;
   public boolean active;
   public static int charWidth;
   private int prevSceneId;
   public boolean inputBlocked;
   public boolean redrawNeeded;
   public int menuIndex;
   public String message;
   public static int originX;
   public static int originY;
   public static boolean pendingBack;
   public static ItemList equipList;
   public static ItemList2 equipSlots;
   public static ItemList2 bagItems;
   public static short[] flags2;
   public static int musicLevel;
   public static byte[] bufferData;
   public static int sceneTileCount;
   public static int sceneTileIndex;
   public static short[] sceneTileIds;
   public static int[] itemCounts;
   public static int[] itemIds;
   public static short[] sceneTileFlags;
   public static boolean[][][] fogGrid;
   public static ItemList inventory;
   public static int levelIndex;
   public static int attack;
   public static int defense;
   public static int lastSlot;
   public static int cursorY;
   public static int cursorX;
   public static int maxMp;
   public static int hp2;
   public static int mp2;
   public static short iconW;
   public static short iconX;
   public static short iconY;
   public static short iconH;
   public static int iconFrame;
   public static short[][][] mapLayers;
   public static boolean busy;
   public static int mapRows;
   public static int mapCols;
   public static int tileOffX;
   public static int tileH;
   public static int animFrame;
   public static int animTimer;
   public static int jumpHeight;
   public static int hudAlpha;
   public static int cameraZoom;
   public static int cameraY;
   public static int saveTimer;
   public static boolean saveFinished;
   public static int frameSkip;
   public static Image[] imageCache;
   public static byte[] musicData;
   public static int dialogIndex;
   public static byte cheatTimer;
   public static boolean cheatRevealed;
   public static boolean cheatUnlocked;
   public static boolean cheatEnabled;

   public final void setPaused(boolean ask) {
      startScene(33, 4, null);
      if(ask) {
         frameSkip = 1;
      } else {
         frameSkip = 0;
      }

   }

   private void showMenu() {
      startScene(this.prevSceneId, 2, null);
   }

   private static void resetSaveState() {
      saveTimer = 0;
      frameSkip = 0;
      saveFinished = false;
   }

   private void handleSaveInput() {
      if(frameSkip == 1) {
         if(GameScreen.isKeyPressed(48)) {
            frameSkip = 0;
            return;
         }
         if(GameScreen.isKeyPressed(64)) {
            showMenu();
            saveFinished = true;
            return;
         }
      } else if(frameSkip == 2) {
         if(GameScreen.isKeyPressed(48)) {
            showMenu();
            saveFinished = true;
            return;
         }
         if(GameScreen.isKeyPressed(64)) {
            showMenu();
            saveFinished = true;
         }
      }

   }

   private void updateSaveState() {
      if(frameSkip == 0) {
         ++saveTimer;
         if(saveTimer == 5) {
            saveGame();
            frameSkip = 2;
            return;
         }
      } else if(frameSkip == 2) {
         ++saveTimer;
         if(saveTimer > 20) {
            showMenu();
            saveFinished = true;
         }
      }

   }

   private void drawSaveStatus(Painter painter, Graphics graphics) {
      if(frameSkip == 1) {
         drawLabel(painter, graphics, "是否保存游戏", 16777215);
      } else if(frameSkip == 0) {
         drawLabel(painter, graphics, "正在保存游戏", 16777215);
      } else if(frameSkip == 2) {
         drawLabel(painter, graphics, "游戏保存成功", 16777215);
      }

      drawLeftButton(painter);
      drawAltRightButton(painter);
   }

   private static void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("xyzt", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         // Record layout: nine ints, four shorts, one int, a boolean, then the item, equip, skill,
         // slot, flag and fog sections. loadGame reads the same fields back by position, so any
         // change here must be made there in the same order.
         output.writeInt(levelIndex);
         output.writeInt(Sprite.player.x);
         output.writeInt(Sprite.player.y);
         output.writeInt(Sprite.player.hp);
         output.writeInt(Sprite.player.maxHp);
         output.writeInt(Sprite.player.mp);
         output.writeInt(Sprite.player.maxMp);
         output.writeInt(Sprite.player.exp);
         output.writeInt(Sprite.player.gold);
         output.writeShort(Sprite.player.strength);
         output.writeShort(Sprite.player.defense);
         output.writeShort(Sprite.player.agility);
         output.writeShort(Sprite.player.intellect);
         output.writeInt(Sprite.player.level);
         output.writeBoolean(pendingBack);
         output.writeShort(inventory.count);

         int i;
         for(i = 0; i < inventory.count; ++i) {
            ItemData item = inventory.items[i];
            output.writeShort(item.itemId);
            // The stack count goes out as one byte. On load, a count written past 127 comes back
            // negative, and that stack is then skipped.
            output.writeByte(item.count);
         }

         output.writeShort(equipList.count);

         for(i = 0; i < equipList.count; ++i) {
            output.writeShort(equipList.items[i].itemId);
         }

         // Each skill is written as its index and level. On load it is rebuilt by calling levelUp
         // level-1 times from a new SkillData.
         output.writeShort(bagItems.size);

         for(i = 0; i < bagItems.size; ++i) {
            SkillData skill = (SkillData)bagItems.elementAt(i);
            output.writeShort(skill.index);
            output.writeByte(skill.level);
         }

         // The slot table always has 8 entries. Each one is a kind byte (-1 empty, 0 item, 1
         // skill) followed by a short id.
         for(i = 0; i < 8; ++i) {
            Object slot = equipSlots.elementAt(i);
            if(slot == null) {
               output.writeByte(-1);
               output.writeShort(-1);
            } else if(slot instanceof ItemData) {
               output.writeByte(0);
               output.writeShort(((ItemData)slot).itemId);
            } else {
               output.writeByte(1);
               output.writeShort(((SkillData)slot).index);
            }
         }

         output.writeShort(flags2.length);

         for(i = 0; i < flags2.length; ++i) {
            output.writeShort(flags2[i]);
         }

         int j;
         // A null fogGrid is stored as a single 0 byte, and so is a null row. Every dimension goes
         // out as one byte, so each length must stay at or below 127 to read back as positive.
         if(fogGrid != null) {
            output.writeByte(fogGrid.length);

            for(i = 0; i < fogGrid.length; ++i) {
               if(fogGrid[i] == null) {
                  output.writeByte(0);
               } else {
                  output.writeByte(fogGrid[i].length);

                  for(j = 0; j < fogGrid[i].length; ++j) {
                     if(fogGrid[i][j] == null) {
                        output.writeByte(0);
                     } else {
                        output.writeByte(fogGrid[i][j].length);

                        for(int k = 0; k < fogGrid[i][j].length; ++k) {
                           output.writeBoolean(fogGrid[i][j][k]);
                        }
                     }
                  }
               }
            }
         } else {
            output.writeByte(0);
         }

         byte[] data = byteStream.toByteArray();
         // The save always occupies record 1. Later saves overwrite it instead of adding records.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
         output.close();
      } catch (Exception e) {
         ErrorLog.log(e, "!!!save ");
         return;
      }
   }

   private static void loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("xyzt", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(byteStream);
         // The fields come back in the same order saveGame wrote them, but into differently named
         // statics. The order of the reads is the contract here, not the names.
         levelIndex = input.readInt();
         attack = input.readInt();
         defense = input.readInt();
         lastSlot = input.readInt();
         cursorY = input.readInt();
         cursorX = input.readInt();
         maxMp = input.readInt();
         hp2 = input.readInt();
         mp2 = input.readInt();
         iconW = input.readShort();
         iconX = input.readShort();
         iconY = input.readShort();
         iconH = input.readShort();
         iconFrame = input.readInt();
         pendingBack = input.readBoolean();
         inventory.clear();
         // Amounts are replayed through addNewItem one unit at a time, so stacks are rebuilt
         // rather than copied. A zero or negative amount adds nothing.
         inventory = new ItemList();
         short count = input.readShort();

         int i;
         for(i = 0; i < count; ++i) {
            short itemId = input.readShort();
            byte amount = input.readByte();

            for(int j = 0; j < amount; ++j) {
               inventory.addNewItem(itemId);
            }
         }

         equipList.clear();
         equipList = new ItemList(5);
         count = input.readShort();

         for(i = 0; i < count; ++i) {
            short itemId = input.readShort();
            if(itemId != -1) {
               // This assumes the equipped id is still present in the freshly rebuilt inventory.
               // findById's result is used without a check.
               ItemData item = inventory.findById(itemId);
               item.equipped = true;
               equipList.setAt(item, i);
            } else {
               equipList.setAt(new ItemData(), i);
            }
         }

         bagItems.clear();
         count = input.readShort();

         for(i = 0; i < count; ++i) {
            SkillData skill = new SkillData(input.readShort());
            byte skillLevel = input.readByte();

            for(int j = 1; j < skillLevel; ++j) {
               skill.levelUp();
            }

            bagItems.add(skill);
         }

         equipSlots.clear();
         equipSlots.setSize(8);

         // Item slots take the first inventory entry with a matching id, and skill slots the first
         // matching bag entry. When no entry matches, the slot keeps whatever setSize(8) left
         // there.
         slotLoop:
         for(i = 0; i < 8; ++i) {
            byte kind = input.readByte();
            short id = input.readShort();
            int j;
            if(kind == 0) {
               for(j = 0; j < inventory.count; ++j) {
                  ItemData item = inventory.items[j];
                  if(id == item.itemId) {
                     equipSlots.setAt(item, i);
                     break;
                  }
               }
            } else if(kind == 1) {
               j = 0;

               while(true) {
                  if(j >= bagItems.size) {
                     continue slotLoop;
                  }

                  SkillData skill = (SkillData)bagItems.elementAt(j);
                  if(id == skill.index) {
                     equipSlots.setAt(skill, i);
                     continue slotLoop;
                  }

                  ++j;
               }
            } else {
               equipSlots.setAt(null, i);
            }
         }

         count = input.readShort();

         // Flags are read into the existing flags2 array, which must be at least as long as the
         // saved count.
         for(i = 0; i < count; ++i) {
            flags2[i] = input.readShort();
         }

         byte outerCount = input.readByte();
         // If the saved outer count is 0, fogGrid keeps its previous value and is not cleared.
         if(outerCount > 0) {
            fogGrid = new boolean[outerCount][][];

            for(i = 0; i < outerCount; ++i) {
               byte rowCount = input.readByte();
               if(rowCount > 0) {
                  fogGrid[i] = new boolean[rowCount][];

                  for(int j = 0; j < rowCount; ++j) {
                     byte cellCount = input.readByte();
                     if(cellCount > 0) {
                        fogGrid[i][j] = new boolean[cellCount];

                        for(int k = 0; k < cellCount; ++k) {
                           fogGrid[i][j][k] = input.readBoolean();
                        }
                     }
                  }
               }
            }
         }

         store.closeRecordStore();
         // closeStream also drops musicData and asks for a GC as a side effect.
         closeStream(input);
      } catch (Exception e) {
         ErrorLog.log(e, "!!!lod");
         return;
      }
   }

   private static boolean hasEnemy() {
      try {
         // This returns true only when the store exists and holds at least one record. A missing
         // store throws, which counts as false.
         RecordStore store = RecordStore.openRecordStore("xyzt", false);
         if(store.getNumRecords() > 0) {
            return true;
         }
      } catch (Exception e) {
         return false;
      }

      return false;
   }

   // Maps a pixel position to a cell of the staggered diamond grid, packed as column << 16 | row.
   private static int mixValues(int x, int y) {
      // cameraZoom and cameraY act as cell width and height here. Both must be non-zero.
      int centerX = x / cameraZoom * cameraZoom + cameraZoom / 2;
      int centerY = y / cameraY * cameraY + cameraY / 2;
      int dx = (x - centerX) * cameraY / 2;
      int dy = (y - centerY) * cameraZoom / 2;
      int column;
      int row;
      int shiftedX;
      // The test checks whether the point falls inside the diamond centred in its rectangle. If it
      // does, it lands on an even row; otherwise the grid is shifted half a cell and the point
      // lands on an odd row. For example, with a 64x32 cell, the point (32,16) is at the centre,
      // giving column 0 and row 0.
      if(Math.abs(dx) + Math.abs(dy) <= cameraZoom * cameraY / 4) {
         column = x / cameraZoom;
         row = y / cameraY * 2;
      } else {
         shiftedX = x - cameraZoom / 2;
         int shiftedY = y - cameraY / 2;
         column = shiftedX / cameraZoom;
         row = shiftedY / cameraY * 2 + 1;
      }

      // Column goes in the high 16 bits and row in the low 16 bits. Callers split them with the
      // masks 0xFFFF0000 and 0xFFFF.
      return column << 16 | row;
   }

   private static int cellKey(int x, int y) {
      return x / tileOffX << 16 | y / tileH;
   }

   // Converts a screen position to isometric cell coordinates, packed as high and low 16 bits.
   public static int clampValue(int x, int y) {
      // animFrame and animTimer offset the screen position before conversion. Adding half of
      // cameraY moves the reference point to the middle of the tile.
      int shiftedX = x + animFrame;
      int shiftedY = y + (animTimer + (cameraY >> 1));
      int halfWidth = cameraZoom >> 1;
      int halfX = shiftedX >> 1;
      return ((shiftedY + halfX) / halfWidth << 16) + (shiftedY - halfX) / halfWidth;
   }

   public static int getTileValue(int x, int y, int layer, boolean staggered, boolean tileCoords) {
      int cell;
      int column;
      int row;
      if(tileCoords) {
         if(x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            // Stored tile values are shifted down by one so that 0 in the map reads as -1, which
            // means no tile. Anything outside the map also gives -1.
            return mapLayers[layer][y][x] - 1;
         } else {
            return -1;
         }
      } else {
         if(layer == 2) {
            cell = cellKey(x, y);
            if(staggered) {
               cell = mixValues(x, y);
            }

            column = (cell & -65536) >> 16;
            row = cell & '\uffff';
            // Layer 2 is bounded by hudAlpha and jumpHeight instead of mapCols and mapRows.
            if(column >= 0 && row >= 0 && column < hudAlpha && row < jumpHeight) {
               return mapLayers[layer][row][column] - 1;
            } else {
               return -1;
            }
         } else {
            cell = cellKey(x, y);
            column = (cell & -65536) >> 16;
            row = cell & '\uffff';
            if(column >= 0 && row >= 0 && column < mapCols && row < mapRows) {
               return mapLayers[layer][row][column] - 1;
            } else {
               return -1;
            }
         }
      }
   }

   /**
    * This is a recursive merge sort over the first idx sprites, ordered by y*yScale. When busy is
    * set, the halves are still sorted, but the final merge is replaced by an O(n²) pass that swaps
    * any pair whose projected cell boxes overlap in depth order.
    */
   private void sortSprites(Sprite[] spriteList, int idx) {
      if(idx > 1) {
         Sprite[] left = new Sprite[idx >> 1];
         Sprite[] right = new Sprite[idx - (idx >> 1)];

         int i;
         for(i = 0; i < idx >> 1; ++i) {
            left[i] = spriteList[i];
         }

         for(i = idx >> 1; i < idx; ++i) {
            right[i - (idx >> 1)] = spriteList[i];
         }

         this.sortSprites(left, idx >> 1);
         this.sortSprites(right, idx - (idx >> 1));
         if(busy) {
            for(i = 0; i < idx; ++i) {
               for(int j = i + 1; j < idx; ++j) {
                  int keyA = clampValue(spriteList[i].x, spriteList[i].y * spriteList[i].yScale);
                  short rowA = (short)(keyA & '\uffff');
                  short colA = (short)(keyA >> 16 & '\uffff');
                  int colEndA = colA + spriteList[i].bounds[2];
                  int rowEndA = rowA + spriteList[i].bounds[3];
                  int keyB = clampValue(spriteList[j].x, spriteList[j].y * spriteList[j].yScale);
                  short rowB = (short)(keyB & '\uffff');
                  short colB = (short)(keyB >> 16 & '\uffff');
                  int colEndB = colB + spriteList[j].bounds[2];
                  int rowEndB = rowB + spriteList[j].bounds[3];
                  if(rowEndA > rowB && colEndA > colB && (rowA >= rowEndB || colA >= colEndB)) {
                     Sprite swap = spriteList[j];
                     spriteList[j] = spriteList[i];
                     spriteList[i] = swap;
                  }
               }
            }
         } else {
            this.mergeSprites(spriteList, left, right, idx >> 1, idx - (idx >> 1));
         }
      }

   }

   private void mergeSprites(Sprite[] sprites, Sprite[] left, Sprite[] right, int leftLength, int rightLength) {
      int leftIndex = 0;
      int rightIndex = 0;

      for(int i = 0; i < leftLength + rightLength; ++i) {
         // A tie goes to the left half, which keeps the sort stable for sprites with equal depth.
         if(leftIndex < leftLength && rightIndex < rightLength && isSmallerArea(left[leftIndex], right[rightIndex])) {
            sprites[i] = left[leftIndex];
            ++leftIndex;
         } else if(leftIndex < leftLength && rightIndex < rightLength && !isSmallerArea(left[leftIndex], right[rightIndex])) {
            sprites[i] = right[rightIndex];
            ++rightIndex;
         } else if(leftIndex >= leftLength) {
            sprites[i] = right[rightIndex];
            ++rightIndex;
         } else if(rightIndex >= rightLength) {
            sprites[i] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   private static boolean isSmallerArea(Sprite spriteA, Sprite spriteB) {
      return spriteA.y * spriteA.yScale <= spriteB.y * spriteB.yScale;
   }

   public static short readShort2(byte[] data, int offset) {
      // The two bytes are read big-endian and the high byte keeps its sign. For example, bytes
      // {0x01,0xFF} give 511.
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByte2(byte[] data, int offset) {
      return data[offset];
   }

   private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
      System.arraycopy(src, srcPos, dest, 0, dest.length);
      return dest;
   }

   public static Image getImage(int id) {
      // Images are loaded lazily and cached by id. When loading fails, the slot stays null and
      // null is returned.
      if(imageCache[id] == null) {
         try {
            imageCache[id] = Image.createImage(ResourcePaths.paths[id]);
         } catch (IOException e) {
            ErrorLog.log(e, new StringBuffer().append("!!! ").append(ResourcePaths.paths[id]).toString());
         }
      }

      return imageCache[id];
   }

   private static void loadImages(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         getImage(ids[i]);
      }

   }

   private static void releaseImages(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         imageCache[ids[i]] = null;
      }

   }

   private static void releaseImage(Image obj) {
      if(obj != null) {
         for(int i = 0; i < imageCache.length; ++i) {
            if(obj.equals(imageCache[i])) {
               imageCache[i] = null;
               break;
            }
         }
      }

   }

   public static void playSound(int id) {
      imageCache[id] = null;
   }

   public final void run() {
      // The loop runs once roughly every 50 ms until dirty is set. An exception inside one frame
      // is printed and the loop continues.
      while(!this.dirty) {
         try {
            System.currentTimeMillis();
            this.updateScene();
            this.updateInput();
            this.repaint();
            this.serviceRepaints();
            setMode(50);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      stopSound(musicLevel, true);
      this.game.quit();
   }

   private static void setMode(int steps) {
      long start = System.currentTimeMillis();

      // This busy-waits with yield instead of sleeping, so the frame pacing uses CPU for the whole
      // interval.
      do {
         Thread.yield();
      } while(System.currentTimeMillis() - start < (long)steps);

   }

   public final void hideNotify() {
      if(!this.paused) {
         this.openShop();
      }

   }

   private static DataInputStream openResource(String path) {
      return new DataInputStream(path.getClass().getResourceAsStream(path));
   }

   // The resource starts with an index of 6-byte entries: a 4-byte end offset and a 2-byte
   // redirect to another entry (-1 for none); entries whose offset is -1 are skipped backwards.
   private static DataInputStream openResourceAt(String path, int index) throws Exception {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      dialogIndex = stream.readUnsignedShort();
      // musicData holds the index table, which getCode and later lookups read, until closeStream
      // clears it.
      musicData = new byte[dialogIndex * 6];
      stream.readFully(musicData, 0, dialogIndex * 6);
      short redirect = (short)readUnsigned(musicData, index * 6 + 4, 2);
      int offset;
      int entry;
      if(redirect == -1) {
         offset = index > 0?readUnsigned(musicData, (index - 1) * 6, 4):0;

         // An entry whose end offset is -1 has no data of its own, so the start is taken from the
         // nearest earlier valid entry.
         for(entry = index - 1; offset == -1; entry = entry - 1) {
            offset = readUnsigned(musicData, entry * 6, 4);
         }
      } else {
         offset = redirect > 0?readUnsigned(musicData, (redirect - 1) * 6, 4):0;

         for(entry = redirect - 1; offset == -1; entry = entry - 1) {
            offset = readUnsigned(musicData, entry * 6, 4);
         }
      }

      // The offset counts from just after the index table, because the table has already been read
      // off the stream.
      stream.skip((long)offset);
      return stream;
   }

   private static void closeStream(DataInputStream stream) throws IOException {
      stream.close();
      musicData = null;
      System.gc();
   }

   private static int getCode(int index) {
      int start = 0;
      if(index > 0) {
         start = readUnsigned(musicData, (index - 1) * 6, 4);
      }

      // The entry size is its end offset minus the previous end offset. For example, ends of 100
      // and 160 give a size of 60.
      return readUnsigned(musicData, index * 6, 4) - start;
   }

   public static int readUnsigned(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value <<= 8;
         value |= data[offset + i] & 255;
      }

      return value;
   }

   private static int readNumber(DataInputStream stream, int size, boolean unsigned) throws IOException {
      // A size of 1 reads a byte, 0 reads a short, and any other value reads an int.
      return size == 1?(unsigned?stream.readUnsignedByte():stream.readByte()):(size == 0?(unsigned?stream.readUnsignedShort():stream.readShort()):stream.readInt());
   }

   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      // This assumes a fixed 240x320 screen.
      graphics.fillRect(0, 0, 240, 320);
   }

   public static void drawLeftButton(Painter painter) {
      painter.addImage(1, getImage(33), 0, 302, 0, 20, 18, 18);
   }

   private static void drawHud(Painter painter) {
      painter.addImage(2, getImage(33), 222, 302, 0, 20, 18, 18);
   }

   private static void drawAltLeftButton(Painter painter) {
      painter.addImage(3, getImage(33), 0, 302, 0, 20, 18, 18);
   }

   public static void drawAltRightButton(Painter painter) {
      painter.addImage(4, getImage(33), 222, 302, 0, 20, 18, 18);
   }

   private static void drawCenterIcon(Painter painter) {
      painter.addImage(5, getImage(33), 120, 160, 0, 3, 18, 18);
   }

   public final Painter getCurrentFrame(Graphics graphics) {
      return painter.bind(graphics);
   }

   // Draws a short green marker for a limited number of frames once any cheat flag is set.
   private static void drawCheatHint(Painter painter, Graphics graphics) {
      // The marker stays visible for 40 frames. cheatTimer is never reset here, so it appears only
      // once.
      if(cheatTimer < 40 && (cheatUnlocked || cheatRevealed || cheatEnabled)) {
         short[] letters = {72, 105, 81, 78};
         graphics.setColor(65280);

         for(int i = 0; i < letters.length; ++i) {
            graphics.drawChar((char)letters[i], 120 + charWidth * i, 160, 17);
         }

         ++cheatTimer;
      }

   }
}
