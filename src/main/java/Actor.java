/*
 * Models one game actor on a grid of 24-pixel cells. Position and velocity are fixed point with 8
 * fractional bits, so 256 units make one pixel. Each call to update first advances the animation,
 * then moves the actor and runs the behaviour for its kind. Kind 1 follows waypoint paths and
 * picks animations from its direction, and for the player it also pushes out of blocking tiles and
 * actors. Kinds 2 and 3 ease toward a target, and kind 4 is a dialogue bubble that grows to its
 * size and scrolls. The generic arrays are sized per kind by allocateArrays and their slots mean
 * different things per kind; serialize and readFrom use the same field order, and many methods
 * read the static world, so it must be set before they run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class Actor {
    // Global reference to the world
    public static GameWorld world;
    
    /**
     * Indexes the per-kind size tables in allocateArrays and selects the per-tick branch in update
     * and the drawing branch in render.
     */
    public int kind; // Actor type
    public byte[] states; // for the player v[1]=facing v[2]=move direction v[3]=previous direction v[4]=animation step v[5]=path index v[6]=wait ticks or dialog type v[7]=offsetY v[8]=eventId
    public int[] values; // 0 and 1 = destination, 2 and 3 = previous position or dialog size
    /**
     * paths[0] holds row and column pairs, so waypoint i is at indexes 2i and 2i+1. For kind 3,
     * setChipAmount stores step part indexes in paths[0] and per-slot horizontal jitter in
     * paths[1].
     */
    public int[][] paths; // v[0]= path   v[1]= per-waypoint waits v[2]=Path Group
    public int[][][] routes; //actor moves + anim is done by events
    public boolean[] flags;
    public String[][] texts; //Dialog texts
    /**
     * Fixed point: posX >> 8 gives pixels. The velocities are added to the position once per
     * update.
     */
    public int posX, posY, velX, velY;
    
    /* For VISUALS ONLY */
    public Animator anim;
    /**
     * Remembers which sprite set setSprite used for the animator.
     */
    public int spriteIndex;
    
    /* For COLLISION ONLY */
    public int offX, offY;
    /**
     * Stored in fixed point by setSize. offX and offY are minus half of these values, so the box
     * is centred on posX and posY.
     */
    public int width, height;
    /**
     * Read only by avoidCollision, which skips actors that are not active when it resolves actor
     * collisions.
     */
    public boolean active;
    
    /**
     * When true, setX and setY pass the pixel offset to the animator unchanged instead of through
     * GameWorld.activeZone. The render methods make the same choice.
     */
    public boolean staticCanvas;
    
    /**
     * Takes x and y already in fixed point.
     */
    public static Actor create(int type, int x, int y) {
      return new Actor(type, x, y);
    }
    
    /**
     * Takes pixels and shifts them into fixed point.
     */
    public static Actor createAt(int type, int x, int y) {
    	return new Actor(type, x << 8, y << 8);
    }
    
    /**
     * Places the actor at the centre of a cell. For example, row 1 and column 2 give x = 60 px
     * (15360) and y = 36 px (9216).
     */
    public static Actor createCell(int type, int row, int column) {
    	return createAt(type, 24 * column + 12, 24 * row + 12);
    }
    
    public Actor() {
    }
    
    /**
     * The kind must be set before allocateArrays runs, because that method indexes the GameData
     * tables by kind. No animator exists yet, so setX and setY only store the position until
     * setSprite is called.
     */
    public Actor(int type) {
  	  kind = type;
  	  setCanvasOffset();
  	  setSize(12, 12);
  	  allocateArrays();
    }

    public Actor(int type, int x, int y) {
  	  this(type);
  	  setX(x);
  	  setY(y);
    }
    
    /* Initialize the canvas offset flag. If true do not perform virtualization on offset */
    public void setCanvasOffset() {
      // Kinds 2, 3 and 5 to 8 use unmodified canvas offsets. Every other kind goes through
      // activeZone.
      switch (kind) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
        staticCanvas = true;
        break;
        
      default:
        staticCanvas = false;
      }
    }

    /**
     * Starts the animation configured by this actor's event chunk.
     */
    public void runScript() {
	  // states[8] selects the event chunk. Byte 1 of the chunk is the run mode, and a chunk of
	  // length 1 just sets sequence 0.
	  int eventId = states[8];
	  if (GameData.eventChunks[eventId].length == 1) anim.setState(0, 0);
	  else {
		byte runMode = GameData.eventChunks[eventId][1];
		if (runMode == 0) {
		  anim.setState(GameData.eventChunks[eventId][10], 0);
		} else if (runMode == 1) {
		  anim.setState(GameData.eventChunks[eventId][2], 0);
		} else if (runMode == 3) {
		  // Mode 3 copies every byte from index 2 onward into the animator queue and starts it.
		  // Mode 4 picks one of those same bytes at random. Modes not listed change nothing.
		  byte[] queue = new byte[GameData.eventChunks[eventId].length - 2];
		  for (int i = 2; i < GameData.eventChunks[eventId].length; i++) queue[i - 2] = GameData.eventChunks[eventId][i];
		  anim.replaceQueue(queue, 2);
		  anim.playQueue();
		} else if (runMode == 4) {
		  int count = GameData.eventChunks[eventId].length - 2;
		  byte sequence = GameData.eventChunks[eventId][2 + GameScreen.randomBelow(count)];
		  anim.setState(sequence, 0);
		}
	  }
	}
	  
    /**
     * Reads back the exact order that serialize writes. The first byte is the event id that
     * serialize wrote from states[8], and the byte after the position is states[0]. Any exception,
     * including a short stream, makes the method return null.
     */
    public static Actor readFrom(DataInputStream dis, boolean inGameInstance) {
      try {
        byte kind = dis.readByte();
        int savedX = dis.readInt();
        int savedY = dis.readInt();
        Actor out = GameWorld.pathFinder(kind, dis.readByte(), 0, 0);
        out.setX(savedX);
        out.setY(savedY);
        // serialize wrote the size in pixels, and setSize shifts it back to fixed point.
        out.setSize(dis.readInt(), dis.readInt());
        if (dis.readBoolean()) out.states = GameData.readByteArray(dis);
        if (dis.readBoolean()) out.values = GameData.readIntArray(dis);
        if (dis.readBoolean()) out.paths = GameData.readIntMatrix(dis);
        
        int[] route = GameData.readIntArray(dis);
        // Only element 0 of the loaded route is replaced by the saved array. The rest of the route
        // comes from world.loadRoute, keyed by the saved first id.
        if (route.length > 0 && (inGameInstance || route[0] < 0)) { // in-game instances keep any route, others only negative ids
        	out.routes = new int[1][][];
        	out.routes[0] = world.loadRoute(route[0]);
        	out.routes[0][0] = route;
        }
        
        if (dis.readBoolean()) out.flags = GameData.readBooleanArray(dis);
        // runScript runs after the states array is restored, so it uses the saved event id.
        dis.close();
        
        out.runScript();
        
        return out;
        
      } catch (Exception e) {}
      return null;
    }

    /**
     * Export the sprite data to save file
     * @return the serialized bytes, or null on failure
     */
    public byte[] serialize() {
      try {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);

        // Each array is preceded by a presence boolean, except the route array. The route array is
        // written directly and may be null when routes[0] is empty.
        dos.writeByte(states[8]);
        
        dos.writeInt(posX);
        dos.writeInt(posY);
        dos.writeByte(states[0]);
        // Size is written in pixels; readFrom shifts it back through setSize.
        dos.writeInt(width >> 8);
        dos.writeInt(height >> 8);

        if (states != null) {
          dos.writeBoolean(true);
          GameScreen.writeByteArray(states, dos);
        } else dos.writeBoolean(false);
        
        if (values != null) {
          dos.writeBoolean(true);
          GameScreen.writeIntArray(values, dos);
        } else dos.writeBoolean(false);
        
        if (paths != null) {
          dos.writeBoolean(true);
          GameScreen.writeIntMatrix(paths, dos);
        } else dos.writeBoolean(false);
        
        GameScreen.writeIntArray(routes[0] == null ? null : routes[0][0], dos);
          
        if (flags != null) {
          dos.writeBoolean(true);
          GameScreen.writeBooleanArray(flags, dos);
        } else dos.writeBoolean(false);

        byte[] out = bas.toByteArray();
        bas.close();
        return out;
          
      } catch (Exception e) {}
      return null;
    }
    
    /*
     * POSITION LOGIC
     */
    
    public void setSprite(int num) {
        this.spriteIndex = num;
    	// The animator is replaced, so any running sequence or queue is dropped. The following
    	// setX or setY call (or refreshPosition) gives the new animator its offsets.
    	this.anim = new Animator(GameWorld.spriteSets[num]);
    }
    
    /**
     * Keeps the animator's pixel offset in step with the fixed-point position. Every move goes
     * through this method or setY.
     */
    public void setX(int x) {
      this.posX = x;
      if (anim != null) {
        anim.offsetX = posX >> 8;
        if (!staticCanvas) anim.offsetX = GameWorld.activeZone(anim.offsetX);
      }
    }

    public void setY(int y) {
      this.posY = y;
      if (anim != null) {
        anim.offsetY = posY >> 8; 
        if (!staticCanvas) anim.offsetY = GameWorld.activeZone(anim.offsetY);
      }
    }
    
    /**
     * Cells are 24 pixels wide, and this targets the cell centre. For example, cell 2 gives (48 +
     * 12) << 8 = 15360. The row drives Y, and the column drives X.
     */
    public void setRow(int row) {
    	setY((24 * row + 12) << 8);
    }

    public void setColumn(int column) {
    	setX((24 * column + 12) << 8);
    }

    public void refreshPosition() {
      setX(posX);
      setY(posY);
    }

    public void moveXBy(int amount) {
      setX(this.posX + amount);
    }
    
    public void moveYBy(int amount) {
      setY(this.posY + amount);
    }
    
    /**
     * Same cell size as createCell: for example, y = 9216 gives 36 px, which is row 1.
     */
    public int row() {
    	return rowAt(0);
    }
    
    /**
     * The offset is in fixed point and is added before the shift to pixels.
     */
    public int rowAt(int offset) {
        return ((posY + offset) >> 8) / 24;
    }
    
    /**
     * The column comes from X.
     */
    public int column() {
    	return (posX >> 8) / 24;
    }

    /*
     * STATE ARRAYS
     */

    public void allocateArrays() {
      // A table entry of 0 leaves that array null, so later code must only touch arrays its kind
      // allocates.
      if (GameData.tileMap[kind] > 0) states = new byte[GameData.tileMap[kind]];
      if (GameData.tileAttrs[kind] > 0) values = new int[GameData.tileAttrs[kind]];
      if (GameData.tileFlags[kind] > 0) paths = new int[GameData.tileFlags[kind]][];
      if (GameData.spriteData[kind] > 0) routes = new int[GameData.spriteData[kind]][][];
      if (GameData.spriteFrames[kind] > 0) flags = new boolean[GameData.spriteFrames[kind]];
      if (GameData.paletteData[kind] > 0) texts = new String[GameData.paletteData[kind]][];
    }
    
    /*
     * Per-tick update
     */
    
    public void update() {
      // The animation advances by 50 each tick, even for kind-6 actors that return just below.
      if (anim != null) anim.update(50);
	  
      // A kind-6 actor with flags[1] set and states[1] equal to 0 does not move this tick.
      if (kind == 6 && flags[1] && states[1] == 0) return;
      // Saves the position from before this tick's movement into values[2] and values[3].
      if (kind == 1) { values[2] = posX; values[3] = posY; }
      // Each axis is moved and resolved on its own, first against tiles (type 0) and then against
      // actors (type 1). Resolution runs only for the player with no active path and while
      // world.mode is 0.
      if (velX != 0) { moveXBy(velX); if (this == world.player && paths[0] == null && world.mode == 0) { avoidCollision(0, 0); avoidCollision(0, 1); } }
      if (velY != 0) { moveYBy(velY); if (this == world.player && paths[0] == null && world.mode == 0) { avoidCollision(1, 0); avoidCollision(1, 1); } }

      if (kind == 1) updateDirection();
      else if (kind == 2 || kind == 3) moveAlongPath();
      else if (kind == 4) updateBubble();
    }
    
    
    /**
     * Maps the signs of the velocity to one of eight directions, going clockwise from 0 (up) to 7
     * (up-left), or -1 when stopped. For example, velX < 0 and velY = 0 gives 6.
     */
    public void updateDirection() {
      states[3] = states[2];
      if (velX < 0) {
        if (velY < 0) states[2] = 7;
        else if (velY > 0) states[2] = 5;
        else states[2] = 6;
      } else if (velX > 0) {
        if (velY < 0) states[2] = 1;
        else if (velY > 0) states[2] = 3;
        else states[2] = 2;
      } else {
        if (velY < 0) states[2] = 0;
        else if (velY > 0) states[2] = 4;
        else states[2] = -1;
      }

      // Nothing here runs unless the direction changed. A turn between two directions in the same
      // directionGroups entry for the current step keeps the animation step and does not call
      // updateSprite.
      if (states[3] != states[2]) {
        boolean changeAnimStep = true;
        if (states[2] == -1) { //ACTOR STOP
          states[4] = -1;
        } else if (states[3] == -1) { //ACTOR START
          states[1] = (byte) GameWorld.currentMessage(states[2]);
          states[4] = (byte) GameWorld.moveStep(states[2]);
        } else {
          if (GameScreen.indexOfByte(GameData.directionGroups[states[4]], states[3]) != -1 &&
              GameScreen.indexOfByte(GameData.directionGroups[states[4]], states[2]) != -1) {
            changeAnimStep = false;
          } else { //ACTOR TURN
            states[4] = (byte) GameWorld.moveStep(states[2]);
            states[1] = (byte) GameWorld.currentMessage(states[2]);
          }
        }
        if (changeAnimStep) updateSprite();
      }
      
      
      // Idle timer for the player. Any stop resets values[5] to 300. Each later idle update counts
      // it down, and at 0 it plays the idle sequence from byte 10 of event chunk 0 and starts
      // again at 300.
      if (this == world.player && !world.isBusy() && !world.isBusy() && world.activeEvent == null && states[2] == -1) {
        if (states[3] != -1) values[5] = 300;
        else if (--values[5] <= 0) {
          anim.setState(GameData.eventChunks[0][10], 0);
          values[5] = 300;
        }
      }
      
      // While a wait is pending in states[6], the actor just counts down. Otherwise loadWaypoint
      // refreshes the target from states[5] before the arrival check.
      if (paths[0] != null) {
	    if (states[6] > 0) states[6]--;
	    else {
	      loadWaypoint();
          if (posX == values[0] && posY == values[1]) {
            states[5]++;
            
            // Past the last pair, flags[1] loops back to index 0. Otherwise the path ends: event
            // 27 is also removed from the world, and the linked group in paths[2] is released by
            // setting its slot 5 to -1.
            if (states[5] >= paths[0].length / 2) {
              if (flags[1]) states[5] = 0;
              else {
                states[5] = -1;
                if (states[8] == 27) world.addRemovedSprite(this, true);
                flags[5] = false;
              }
              if (paths[2] != null) {
                paths[2][5] = -1;
                paths[2] = null;
              }
            }
            if (states[5] == -1) { stop(); paths[0] = null; }
            else {
              // An optional per-waypoint wait from paths[1] stops the actor. With no wait, the
              // next waypoint is loaded at once.
              if (paths[1] != null) states[6] = (byte) paths[1][states[5]];
              if (states[6] > 0) stop();
              else loadWaypoint();
            }
          }
          if (states[5] != -1) {
            // Speed is in fixed point per update: 512 is 2 px. flags[4] gives 4 px, event 22 gives
            // 1 px, event 27 gives 6 px, and flags[5] doubles whichever applies.
            int walkSpeed = flags[4] ? 1024 : states[8] == 22 ? 256 : states[8] == 27 ? 1536 : 512;
            if (flags[5]) walkSpeed *= 2;
            // Each component comes from clampSigned applied to the remaining distance and
            // walkSpeed.
            velX = GameScreen.clampSigned(values[0] - posX, walkSpeed);
            velY = GameScreen.clampSigned(values[1] - posY, walkSpeed);
          }
	    }
      }
    }
        
    /* Move to the next Tile in the Path */
    public void loadWaypoint() {
      // For example, the pair (3, 5) gives x = (120 + 12) << 8 = 33792 and y = (72 + 12) << 8 =
      // 21504.
      int row = paths[0][states[5] << 1], column = paths[0][(states[5] << 1)+1];
      values[0] = ((24 * column) + 12) << 8;
      values[1] = ((24 * row) + 12) << 8;
    }
    
    public void moveAlongPath() {
      // values[0] set to -1 means there is no target. It is set after the arrival actions, so they
      // run only once per target.
      if (values[0] != -1) {
        if (posX == values[0] && posY == values[1]) {
          if (kind == 2) {
        	if (flags[2]) {
        	  flags[2] = false;
              playGesture();
        	}
        	if (flags[1]) world.activeScreen.isSpecialItem(states[2]);
          }
          else if (flags[1]) world.activeScreen.beginInteraction(this);
          values[0] = -1;
        } else {
          int diffX = (values[0] - posX);
          int diffY = (values[1] - posY);
          // Halving the remaining distance each tick gives an ease-out.
          velX = diffX / 2;
          velY = diffY / 2;
          // For kind 3 with values[3] equal to 0 or 1, the larger component is capped at 5120 (20
          // px). For example, velX = 10240 gives maxVel 200, and velX becomes 5120.
          if (kind == 3 && (values[3] == 0 || values[3] == 1)) {
            int maxVel = Math.max(100 * Math.abs(velX) / 5120, 100 * Math.abs(velY) / 5120);
            if (maxVel > 100) {
              velX = 100 * velX / maxVel;
              velY = 100 * velY / maxVel;
            }
          }
          // Within 2 px on both axes the actor snaps to the target and stops. The next update then
          // sees equal positions and runs the arrival branch.
          if (Math.abs(diffY) <= 512 && Math.abs(diffX) <= 512) {
            setX(values[0]);
            setY(values[1]);
            stop();
          }
        }
      }
    }

    public void playGesture() { 
      // Queues two bytes: 54 or 53, chosen by whether states[1] is at most 25, followed by
      // states[1] itself.
      byte act = (byte) (states[1] <= 25 ? 54 : 53);
      anim.replaceQueue(new byte[] {act, states[1]}, 0);
      flags[3] = true;
    }
    
    public void updateBubble() {
      updateFacing();
      // states[5] is a hold countdown that skips sizing entirely. When it reaches 0 it is replaced
      // by -1, so it does not restart.
      if (states[5] > 0) {
        states[5]--;
        if (states[5] == 0) states[5] = -1;
        return;
      }
	    
      // Captured before this tick's resize, so reaching the target is detected only on the tick it
      // happens.
      boolean wasAtTarget = atTarget();
	   
      // values[0] and values[1] are the current size, eased toward the target in values[2] and
      // values[3] by halving the gap and snapping once it is 6 or less. From 0 toward 100 the
      // width goes 50, 75, 87, 93, 96, then 100.
      if (values[0] != values[2]) {
        if (Math.abs(values[0] - values[2]) <= 6) values[0] = values[2];
        else values[0] += (values[2] - values[0]) / 2;
      }
	    
      if (values[1] != values[3]) {
        if (Math.abs(values[1] - values[3]) <= 6) values[1] = values[3];
        else values[1] += (values[3] - values[1]) / 2;
      }
	    
      if (atTarget()) {
        if (states[0] == 1 && !wasAtTarget) {
          GameScreen.updateWalkTick();
        }
        // Once fully sized, states[4] counts down. When it reaches 0 the bubble is hidden by
        // clearing flags[1].
        if (states[4] > 0) {
          states[4]--;
          if (states[4] == 0) {
            flags[1] = false;
            states[4] = -1;
          }
        }
        // Dialog type 2 scrolls with key presses. states[2] is the first visible line, kept
        // between 0 and the line count minus the visible lines in states[3].
        if (states[6] == 2) {
          if (GameScreen.consumeKeyPress(1)) {
              if (states[2] > 0) states[2]--;
          } else if (GameScreen.consumeKeyPress(2)) {
            if (states[2] < texts[0].length - states[3]) states[2]++;
          }
        }
      }
    }
    
    public boolean atTarget() {
      return (values[0] == values[2] && values[1] == values[3]);
    }

    /* Fai visualizzare una Bubble Message */
    public void setDialogue(String txt, int typeBubble) {
      // With flags[2] set, the existing geometry is kept and only the text is re-wrapped to the
      // current width.
      if (!flags[2]) {
        if (states[6] == 1) values[2] = (GameCanvas.screenWidth);
        else if (states[6] == 2) values[2] = (GameCanvas.screenWidth - 10);
        else values[2] = 3 * GameCanvas.screenWidth / 4;
      }

      if (txt != null) {
        int width = values[2] - 10;
        // The wrap width leaves room for the portrait when a type 1 speaker has one, and otherwise
        // for the cursor image.
        if (states[6] == 1 && personIndex(values[9]) != -1) {
          width -= 5 + ((GameWorld.selectorImages != null) ? GameWorld.selectorImages[0].width : 0);
        } else if (!flags[2]) width -= 5 + GameScreen.cursorImages[0].width;
        texts[0] = GameScreen.wrapText(txt, width, 0);
      }
	    
      if (!flags[2]) {
        // Types other than 1 shrink the target width to the longest wrapped line plus 10.
        if (states[6] != 1) { // fit the bubble width to the longest line
          int txtWidth = 0, lineWidth = 0;
          for (int i = 0; i < texts[0].length; i++) {
            lineWidth = BFont.computeStringWidth(0, texts[0][i]);
            if (lineWidth > txtWidth) txtWidth = lineWidth;
          }
          txtWidth += 10;
          values[2] = txtWidth;
        }
	      
        // Type 1 shows 4 lines. Types 2 and 3 show as many lines as fit below four arrow heights,
        // minus 2, up to the line count. Any other type shows at most 4 lines.
        int visibleLines = states[6] == 1 ? 4 : (states[6] == 2 || states[6] == 3) ? Math.min(((GameCanvas.screenHeight - ((GameWorld.arrowImages == null) ? 0 : (4 * GameWorld.arrowImages[0].height))) / BFont.lineHeights[0]) - 2, texts[0].length) : Math.min(4, texts[0].length);
        states[3] = (byte) visibleLines;
        // For example, 3 lines at a line height of 12 give a target height of 46.
        values[3] = (visibleLines * BFont.lineHeights[0]) + 10;
	      
        // Bubble type 1 grows from zero size, type 2 starts 2 px larger than the target and
        // shrinks, and any other type appears at full size.
        if (typeBubble == 1) { values[0] = 0; values[1] = 0; }
        else if (typeBubble == 2) { values[0] = values[2] + 2; values[1] = values[3] + 2; }
        else { values[0] = values[2]; values[1] = values[3]; }
	      
        states[0] = (byte) typeBubble;
      }
	    
      flags[1] = true;
    }
    
    public void updateFacing() {
      // values[7] and values[8] hold the point the tail aims at, in fixed point. An X of -1
      // removes the tail.
      int targetX = values[7];
      int targetY = values[8];
      if (targetX == -1) {
        values[4] = -1;
        values[5] = -1;
        states[1] = -1;
      } else {
        int originX = posX;
        int originY = posY;
        // Type 1 bubbles compare against the position made relative to the camera.
        if (states[6] == 1) {
          originX = originX - (world.getCameraX() << 8);
          originY = originY - (world.getCameraY() << 8);
        }
        // The vertical difference wins, and X is used only when the Y values are equal. The tail
        // directions match the codes in updateDirection.
        if (targetY < originY) states[1] = 0;
        else if (targetY > originY) states[1] = 4;
        else if (targetX < originX) states[1] = 6;
        else if (targetX > originX) states[1] = 2;
	      
        values[4] = targetX >> 8;
        values[5] = targetY >> 8;
      }
    }
	    
    /**
     * Splits amount into steps greedily, from offsets[6] down to offsets[0], or only by the
     * fixed step in states[2]. The step count goes in states[1]. The path has 20 slots, so the
     * split must fit in 20 steps.
     */
    public void setChipAmount(int amount) {
      // The step slots start at -1 and are allocated once. Offset slot 0 stays 0 while the others
      // get random jitter. Any remainder smaller than the smallest step is not represented.
      values[4] = amount;
      if (paths[0] == null) {
        int[] chips = new int[20];
        int[] offsets = new int[20];
        for (int i = 0; i < chips.length; i++) {
          chips[i] = -1;
          if (i > 0) offsets[i] = GameScreen.randomSigned(2);
        }
        paths[0] = chips;
        paths[1] = offsets;
      }
      int pos = 0;
      if (states[2] == -1) {
        for (int i = 6; i >= 0; i--) {
          int count = amount / GameData.offsets[i];
          for (int j = 0; j < count; j++) {
            paths[0][pos] = i;
            amount -= GameData.offsets[i];
            pos++;
          }
        }
      } else {
        int count = amount / GameData.offsets[states[2]];
        for (int j = 0; j < count; j++) {
          paths[0][pos] = states[2];
          amount -= GameData.offsets[states[2]];
          pos++;
        }
      }
      states[1] = (byte) pos;
    }
    
    public void stop() {
      velX = 0;
      velY = 0;
      // states[3] is set to -1 before updateSprite, and velocity is already zero, so kind 1 falls
      // into the standing branch.
      if (kind == 1) {
        states[3] = -1;
        updateSprite();
        states[2] = -1;
      }
      // Clears the player's remembered cell on the world.
      if (this == world.player) {
    	  world.lastCol = -1;
    	  world.lastRow = -1;
      }
    }

    /* Returns {row, col, tile} of the cell faced by the actor; null if talkableOnly and the tile is not special */
    public int[] peekNextCell(boolean talkableOnly) {
      int row = row();
      int col = column();
      // Only facings 0, 6, 4 and 2 shift the cell. Any other value peeks at the actor's own cell.
      switch (states[1]) {
      case 0:
        row--;
        break;
      case 6:
        col--;
        break;
      case 4:
        row++;
        break;
      case 2:
        col++;
        break;
      }

      int cell = world.getTile(row, col);
      if (talkableOnly) {
    	  if (!world.isSpecialItem(cell)) return null;
      }

      return new int[] {row, col, cell};
    }
    
    public int[] peekLeftCell(boolean talkableOnly) {
      int row = row();
      int col = column() - 1;
 
      int cell = world.getTile(row, col);
      if (talkableOnly) {
    	  if (!world.isSpecialItem(cell)) return null;
      }

      return new int[] {row, col, cell};
    }
    
    public void setSize(int width, int height) {
      // Converts pixels to fixed point. For example, setSize(12, 12) gives width 3072 and offX
      // -1536.
      this.width = width << 8;
      this.height = height << 8;
      this.offX = -(this.width / 2);
      this.offY = -(this.height / 2);
    }
    
    /**
     * Returns 20 ints in four groups of five for the TL, TR, BL and BR corners of this box. Each
     * group is a hit flag (1 or 0) followed by the x, y, width and height of the rectangle that
     * corner was tested against.
     */
    public int[] collisionWith(Actor other) {
      boolean collisionTL, collisionTR, collisionBL, collisionBR;
      int[] collision;
      if (other != null) {
        collisionTL = GameScreen.pointInRect(posX + offX, posY + offY, other.posX + other.offX, other.posY + other.offY, other.width, other.height);
        collisionTR = GameScreen.pointInRect(posX + offX + width, posY + offY, other.posX + other.offX, other.posY + other.offY, other.width, other.height);
        collisionBL = GameScreen.pointInRect(posX + offX, posY + offY + height, other.posX + other.offX, other.posY + other.offY, other.width, other.height);
        collisionBR = GameScreen.pointInRect(posX + offX + width, posY + offY + height, other.posX + other.offX, other.posY + other.offY, other.width, other.height);
          
        collision = new int[] {collisionTL ? 1 : 0, other.posX + other.offX, other.posY + other.offY, other.width, other.height, collisionTR ? 1 : 0, other.posX + other.offX, other.posY + other.offY, other.width, other.height, collisionBL ? 1 : 0, other.posX + other.offX, other.posY + other.offY, other.width, other.height, collisionBR ? 1 : 0, other.posX + other.offX, other.posY + other.offY, other.width, other.height};	
            
      } else {
        // With no other actor, each corner is tested against its tile. The rectangle is that
        // tile's cell in fixed point, and 6144 is 24 << 8.
        collisionTL = !world.isWalkable(world.toTileCoord(posY + offY, true), world.toTileCoord(posX + offX, true));
        collisionTR = !world.isWalkable(world.toTileCoord(posY + offY, true), world.toTileCoord(posX + offX + width, true));
        collisionBL = !world.isWalkable(world.toTileCoord(posY + offY + height, true), world.toTileCoord(posX + offX, true));
        collisionBR = !world.isWalkable(world.toTileCoord(posY + offY + height, true), world.toTileCoord(posX + offX + width, true));
          
        collision = new int[] {collisionTL ? 1 : 0, world.toTileCoord(posX + offX, true) * 24 << 8, world.toTileCoord(posY + offY, true) * 24 << 8, 6144, 6144, collisionTR ? 1 : 0, world.toTileCoord(posX + offX + width, true) * 24 << 8, world.toTileCoord(posY + offY, true) * 24 << 8, 6144, 6144, collisionBL ? 1 : 0, world.toTileCoord(posX + offX, true) * 24 << 8, world.toTileCoord(posY + offY + height, true) * 24 << 8, 6144, 6144, collisionBR ? 1 : 0, world.toTileCoord(posX + offX + width, true) * 24 << 8, world.toTileCoord(posY + offY + height, true) * 24 << 8, 6144, 6144};
      }
      return collision;
    }
    
    /**
     * Tiles are checked first. After that, only the first overlapping sprite is tested, whether or
     * not it is active.
     */
    public boolean isBlocked() {
    	int[] collision = collisionWith(null);
        boolean blocked = collision[0] == 1 || collision[5] == 1 || collision[10] == 1 || collision[15] == 1;
        if (blocked) return blocked;

        for (int spriteNum = 0; spriteNum < world.sprites.size(); spriteNum++) {
          Actor other = (Actor) world.sprites.elementAt(spriteNum);
          if (other != this && overlaps(other)) {
            collision = collisionWith(other);
            blocked = collision[0] == 1 || collision[5] == 1 || collision[10] == 1 || collision[15] == 1;
            break;
          }
        }
        return blocked;
    }
    
    public void findExitIndex() {
      // Each spawnX entry is a screen id followed by a rectangle x1, y1, x2, y2. The first entry
      // for the current level that passes isTileInRect and overlaps no trigger zone for the same
      // screen becomes pendingTrigger.
      NEXT_SCREEN: for (int i = 0; i < GameData.spawnX.length; i++) {
    	byte screenId = GameData.spawnX[i][0];
        if (screenId == world.levelId) {
          byte x1 = GameData.spawnX[i][1];
    	  byte y1 = GameData.spawnX[i][2];
          byte x2 = GameData.spawnX[i][3];
          byte y2 = GameData.spawnX[i][4];
          if (!world.isTileInRect(y1, x1, y2, x2)) continue;
          Enumeration zones = world.triggerZones.elements();
          
          while (zones.hasMoreElements()) {
            int[] spot = (int[]) zones.nextElement();
            
            if (spot[0] == screenId && GameScreen.rectsOverlap(spot[2], spot[1], spot[4] - spot[2], spot[3] - spot[1], x1, y1, x2 - x1, y2 - y1)) continue NEXT_SCREEN;
          }
          
          world.pendingTrigger = i;
          return;
        }
      }
    }
    
    /**
     * direction 0 resolves X, 1 resolves Y and 2 resolves both. type 0 tests tiles; any other type
     * tests the first overlapping active actor and returns if there is none.
     */
    public void avoidCollision(int direction, int type) {
      int[] collision = null;
      Actor other = null;
      boolean willCollide = false;
      if (type != 0) {
        for (int i = 0; i < world.sprites.size(); i++) {
          other = (Actor) world.sprites.elementAt(i);
          if (other != this && other.active && overlaps(other)) {
            collision = collisionWith(other);
            break;
          }
        }
        if (collision == null) return;
      } else collision = collisionWith(null);
	    
      willCollide = (collision[0] == 1 || collision[5] == 1 || collision[10] == 1 || collision[15] == 1);
      if (willCollide) {
        // Only a tile hit, with no trigger already pending, looks for an exit.
        if (type == 0 && world.pendingTrigger == -1) findExitIndex();
        int[] corners = new int[] {collision[0], collision[5], collision[10], collision[15]};
        if ((direction == 2 || direction == 0) && ((velX < 0 && (corners[0] == 1 || corners[2] == 1)) || (velX > 0 && (corners[1] == 1 || corners[3] == 1)))) {
          if (velX < 0 && (corners[0] == 1 || corners[2] == 1)) {
            // Moving left puts the left edge 1 px right of the hit rectangle. If only one leading
            // corner is blocked during a purely horizontal move, the actor slides 2 px toward the
            // free corner, and the slide is undone if isBlocked.
            setX(collision[1] + collision[3] - offX + 256);
            if (velY == 0) {
              if ((corners[0] == 1) && corners[2] != 1) { /* Tile 1 non collide -> cammina */
                int oldY = posY;
                moveYBy(512);
                if (isBlocked()) setY(oldY);
              }
              else if ((corners[2] == 1) && corners[0] != 1) { /* Tile 2 non collide -> cammina */
                int oldY = posY;
                moveYBy(-512);
                if (isBlocked()) setY(oldY);
              }
            }
          } else if (velX > 0 && (corners[1] == 1 || corners[3] == 1)) {
            // Moving right places the right edge 1 px left of the x of the rectangle the TR corner
            // hit, because offX is minus half the width.
            setX(collision[6] + offX - 256);
            if (velY == 0) {
              if (corners[1] == 1 && corners[3] != 1) {
                int oldY = posY;
                moveYBy(512);
                if (isBlocked()) setY(oldY);
              }
              else if (corners[3] == 1 && corners[1] != 1) {
                int oldY = posY;
                moveYBy(-512);
                if (isBlocked()) setY(oldY);
              }
            }
          }
        }
        // The vertical case mirrors the horizontal one, using the top corners when moving up and
        // the bottom corners when moving down.
        if ((direction == 2 || direction == 1) && ((velY < 0 && (corners[0] == 1 || corners[1] == 1)) || (velY > 0 && (corners[2] == 1 || corners[3] == 1)))) {
          if (velY < 0 && (corners[0] == 1 || corners[1] == 1)) {
            setY(collision[2] + collision[4] - offY + 256);
            if (velX == 0) {
              if (corners[0] == 1 && corners[1] != 1) {
                int oldX = posX;
                moveXBy(512);
                if (isBlocked()) setX(oldX);
              } else if (corners[1] == 1 && corners[0] != 1) {
                int oldX = posX;
                moveXBy(-512);
                if (isBlocked()) setX(oldX);
              }
            }
          } else if (velY > 0 && (corners[2] == 1 || corners[3] == 1)) {
            setY(collision[12] + offY - 256);
            if (velX == 0) {
              if (corners[2] == 1 && corners[3] != 1) {
                int oldX = posX;
                moveXBy(512);
                if (isBlocked()) setX(oldX);
              } else if (corners[3] == 1 && corners[2] != 1) {
                int oldX = posX;
                moveXBy(-512);
                if (isBlocked()) setX(oldX);
              }
            }
          }
        }
      } else if (other != null) {
        if (direction == 2 || direction == 0) {
          if (velX < 0) setX(other.posX - other.offX - offX + 256);
          else if (velX > 0) setX(other.posX + other.offX + offX - 256);
        }
        if (direction == 2 || direction == 1) {
          if (velY < 0) setY(other.posY - other.offY - offY + 256);
          else if (velY > 0) setY(other.posY + other.offY + offY - 256);
        }
      }
    }
    
    public boolean overlaps(Actor other) {
      // An actor with zero width or height never overlaps anything.
      if (other.width != 0 && other.height != 0) return GameScreen.rectsOverlap(posX + offX, posY + offY, width, height, other.posX + other.offX, other.posY + other.offY, other.width, other.height);
      return false;
    }
    
    public boolean isMoving() {
      return velX != 0 || velY != 0;
    }
    
    public void setDirection(int dir) {
  	  states[1] = (byte) dir;
      states[3] = -1;
      states[4] = -1;
      states[2] = -1;
      updateSprite();
    }
    
    public void updateSprite() {
      // Nothing changes unless byte 1 of the chunk is 0. Bytes 2 to 5 hold the standing sequences
      // and bytes 6 to 9 the walking ones, for up, right, down and left.
      int seq = anim.currentSequence, actType = 0;
      byte[] frames = GameData.eventChunks[states[8]];
      if (frames[1] != 0) return;
      if (isMoving()) {
        switch (states[1]) {
        case 0:
          seq = frames[6];
          break;
        case 6:
          seq = frames[9];
          break;
        case 4:
          seq = frames[8];
          break;
        case 2:
          seq = frames[7];
          break;
        }
        actType = 1;
      } else {
        switch (states[1]) {
        case 0:
          seq = frames[2];
          break;
        case 6:
          seq = frames[5];
          break;
        case 4:
          seq = frames[4];
          break;
        case 2:
          seq = frames[3];
          break;
        }
      }
      // A sequence is restarted only when it changes. Walking passes 0 and standing passes 1 as
      // the second argument.
      if (seq != anim.currentSequence) anim.setState(seq, (actType != 0) ? 0 : 1);
    }

    public int compareDepth(Actor other) {
      // Orders by Y, then by X. It returns 0 only for identical positions.
      if (posY == other.posY) {
        if (other.posX < posX) return 1;
        if (other.posX > posX) return -1;
        return 0;
      }
      if (other.posY < posY) return 1;
      return -1;
    }
    
	public void render(Graphics g, int offX, int offY) {
      /* Some kinds draw an extra sprite and shift the offset */
      if (kind == 5) {
        int spriteX = (staticCanvas) ? posX : GameWorld.activeZone(posX);
        int spriteY = (staticCanvas) ? posY : GameWorld.activeZone(posY);
        Resources.bubbleSprite.paintPart(g, (spriteX >> 8) + offX, (spriteY >> 8) + offY, 3);
        // Kinds 5 and 6 draw their base sprite first, then raise the animation by half of
        // values[0] or all of it, in pixels.
        offY = offY - ((values[0] >> 8) / 2);
      }
      else if (kind == 6) {
        int spriteX = (staticCanvas) ? posX : GameWorld.activeZone(posX);
        int spriteY = (staticCanvas) ? posY : GameWorld.activeZone(posY);
        Resources.markerSprite.paintPart(g, (spriteX >> 8) + offX, (spriteY >> 8) + offY, 3);
        offY = offY - (values[0] >> 8);
      }
	  else if (kind == 1) {
	    // Kind 1 is hidden in cinematic mode when values[4] matches the player hash. Otherwise it
	    // is shifted by states[7].
	    if (world.cinematicMode && values[4] == GameWorld.playerHash) return;
	    offY = offY + states[7];
	  }
	    
      if (anim != null) anim.render(g, offX, offY);
	  
	  if (kind == 4 && flags[1]) {
	    renderStatus(g, offX, offY);
	  } else if (kind == 3) renderStack(g, offX, offY);
	}
	  
	public void renderStatus(Graphics g, int x, int y) {
	  int boxX = posX >> 8;
	  int boxY = posY >> 8;
	  int tailPos = -1;
	  // An up or down tail uses the horizontal target values[4]. A left or right tail uses the
	  // vertical target values[5].
	  if ((states[1] == 0 || states[1] == 4) && values[4] != -1) tailPos = values[4] + x;
	  else if ((states[1] == 6 || states[1] == 2) && values[5] != -1) tailPos = values[5] + y;
	  
	  // The second-to-last flag is true for bubble type 2 or once the size has reached its target.
	  GameWorld.drawDialogue(g, boxX, boxY, values[0], values[1], texts[0], states[3], states[2], 
	  					 values[6], tailPos, states[1], (states[0] == 2 || (values[0] == values[2] && values[1] == values[3])), (states[6] == 1) ? personIndex(values[9]) : -1);
	  
	}
	  
	/* Maps a speaker's name hash to its portrait index, -1 if none */
	public int personIndex(int name) {
      // Compares against String.hashCode values, so the caller must pass a hash, such as
      // values[9].
      if (name == GameWorld.playerHash || name == "player_sitting".hashCode()) return 0;
      else if (name == "charlie".hashCode()) return 1;
      else if (name == "woman".hashCode()) return 2;
      else if (name == "boss".hashCode()) return 3;
      else if (name == "barman".hashCode()) return 4;
      return -1;
	}
	
    /* Render Stack of unsorted sprites */
    public void renderStack(Graphics g, int ox, int oy) {
      int x = (staticCanvas) ? posX >> 8 : GameWorld.activeZone(posX >> 8);
      int y = (staticCanvas) ? posY >> 8 : GameWorld.activeZone(posY >> 8);
          
      // A fixed part in states[2] draws states[1] copies of that part. Otherwise the steps from
      // setChipAmount are drawn.
      if (states[2] != -1) {
    	y = y + renderStackPart(g, states[2], states[1], x + paths[1][0] + ox, y + (Resources.sprites[0].height >> 1) + oy);
      } else {
        int[] spriteClusters = new int[Resources.sprites.length];
        // Counts each step part from setChipAmount, then draws the highest part index first, stacking
        // upward.
        for (int i = 0; i < states[1]; i++) spriteClusters[paths[0][i]]++;
        int i = spriteClusters.length;
        while (--i >= 0) if (spriteClusters[i] > 0) y += renderStackPart(g, i, spriteClusters[i], x + paths[1][i] + ox, y + (Resources.sprites[0].height >> 1) + oy);
      }
    }
	  
    /* Recursive method that renders a stack of one sprite part, returns the height used */
    public int renderStackPart(Graphics g, int part, int amount, int x, int y) {
      // The returned height is negative, so callers adding it move upward.
      int total = 0;
	  if (amount == 1) Resources.sprites[part].paintPart(g, x, y, 33);
      else {
        int spriteHeight = Resources.sprites[0].height;
        int spriteWidth = Resources.sprites[0].width;
        int spriteOff = spriteHeight / 4;
        int heightOff = spriteHeight + ((part + 1) * spriteOff);
        // Draws min(amount, 5) copies, each a quarter of the sprite height above the last.
        for (int j = 0; j < ((amount > 5) ? 3 : amount - 2) + 2; j++) Resources.sprites[part].paint(g, x - (spriteWidth >> 1), y - spriteHeight - (j * spriteOff));
      }
          
      total += -((amount > 5) ? 5 : amount) * (Resources.sprites[0].height / 4);
      // More than 5 copies continue above the first five. For example, 12 copies of a 16 px sprite
      // return -20 - 20 - 8 = -48.
      if (amount > 5) total += renderStackPart(g, part, amount - 5, x, y + total);
          
      return total;
    }
}
