/*
 * Sprite is one actor on an isometric tile map. It keeps a pixel anchor plus the tile column and
 * row derived from it, picks an animation row from four frame tables by its facing and direction
 * mode, and draws itself relative to the parent MapRenderer's view. update moves it either from
 * GameCanvas key flags (facing 1 and 2) or on its own towards the player's tile (facing 3, or type
 * 4), and translate keeps the renderer's occupancy mark on the tile it stands on. paint draws the
 * body, spray, hit markers and falling drops, and reads or changes shared state on the renderer's
 * player sprite: health, ammo, stamina and frameTimer. frameTimer counts up once per paint and
 * serves as the clock for the drop trail, the blinking and the hit window.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   
    /**
     * Per-update pixel step chosen in update: stepLarge for facing 2, stepMin for facing 3,
     * stepSmall otherwise. A move shifts by (2*step, step) pixels, so facing 2 moves 6 by 3.
     */
    static final int stepLarge = 3, stepSmall = 2, stepXl = 4, stepMin = 1;
   
    /**
     * facing is the table passed to selectSequence (1 walk, 2 attack, 3 idle, 4 idleSeqN) and also
     * the movement style in update. offsets is the collision box: [0] and [1] are the inset from
     * the drawn corner, [2] the width, [3] the height. lastColumn with lastRow is the tile
     * currently marked occupied.
     */
    int facing, column, lastColumn = 0, offsets[], frameTimer;
    long animTime;
    long lastMoveTime;
 

    boolean finished, attacking, alerted, visible;
    /**
     * mode is the direction 1 to 4 that picks a row in each table; paint flips modes 2 and 4.
     * trailX and trailY hold the pixel target of the last drop fired.
     */
    int seqIndex = 0, mode = 1, offsetX, offsetY, trailX = 0, trailY = 0, health = -1, ammo=-1;
    int row, lastRow;
    int hitWindow, stamina = -1, type;
 

    /**
     * Entries are indexes into frames, one row per mode. A mirrored lookup reads row mode-2, so
     * mode 2 reuses row 0 and mode 4 reuses row 2, drawn flipped; e.g. mode 4 in the walk table
     * gives {11, 10, 12, 10}.
     */
    int walkSeq[][] =  {{1, 0, 2, 0}, {6, 5, 7, 5}, {11, 10, 12, 10}, {16, 15, 17, 15}}, attackSeq[][] =  {{3,20, 4,20}, {8,21,9,21}, {13,22, 14, 22}, {18,23,19,23}}, idleSeq[][] =  {{0,1}, {2,3}, {4,5}, {6,7}}, idleSeqN[][] =  {{0}, {1}, {2}, {3}};
    /**
     * frames[0] sets the size used for view culling in paint, so it must exist while the sprite is
     * visible.
     */
    Image[] frames = null;
    int[] seq = null;

    /**
     * Pixel anchor in map coordinates; the screen position is this minus the view origin minus
     * offsetX or offsetY.
     */
    int posX, posY;
    MapRenderer parent;
    GameCanvas parentGame;
    

    public Sprite(MapRenderer parent, Image[] frames, int offsetX, int offsetY, int initialMode, int type) {
    	
        this.parent = parent;
        // parentGame is read once here, so parent.gameCanvas must be set before any sprite is
        // built.
        this.parentGame = this.parent.gameCanvas;
        
        this.frames = frames;
        this.type = type;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsets = new int[4];
        this.offsets[3] = this.offsets[2] = this.offsets[1] = this.offsets[0] = 0;

        // The initial value becomes the table choice while mode stays 1, so the first sequence is
        // row 0 of that table.
        this.facing = initialMode;

        // Picks seq before the first paint reads seq[seqIndex]; a value outside 1 to 4 matches no
        // case and leaves seq null.
        selectSequence(facing, false);
        
        alerted = false;
        // Starting at 100 keeps every frameTimer window (trail under 10, blink up to 6) closed
        // until an event resets it to 0.
        this.frameTimer = 100;
        
        // maxHealth is the divisor in the type 3 health bar, so it must be non-zero there.
        this.maxHealth = GameConfig.bossHealth[0];
        
 
    }

    /**
     * Each call advances frameTimer, then draws only when visible and on screen, in a fixed order:
     * spray for modes 3 and 4 before the body so it sits behind it, the body, spray for modes 1
     * and 2 after it, the hit marker, and last a chance to fire a new drop.
     */
    public final void paint(Graphics g) {
      
    	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        
        // The length, in focus-unit frameTimer ticks, of the hit window: 50 for type 2 and 5
        // otherwise.
        if(type==2) this.hitWindow = 50; else this.hitWindow = 5;
       
        // Cleared on every call so the marker test below sets it fresh; update reads it to hold
        // facing-3 movement.
        alerted = false;
        
        this.frameTimer++;
 
 
      
        // Culling against a 128-pixel square starting at viewX, viewY. Example: posX 200, offsetX
        // 10, width 20, viewX 100: right edge 210 >= 100 and left edge 190 <= 228, so it is drawn.
        if (visible && this.frames != null && this.posX + this.frames[0].getWidth() - this.offsetX >= this.parent.viewX && this.posX - this.offsetX <= this.parent.viewX + 128 && this.posY + this.frames[0].getHeight() - this.offsetY >= this.parent.viewY && this.posY - this.offsetY <= this.parent.viewY + 128 ) {
   
        	/* draw the falling trail shortly after a drop was fired */
        	if(type == 3  && this.frameTimer < 10 && this.frameTimer > 0 && this.parentGame.playing) {
        		drawTrail(g, this.trailX, this.trailY);
        	}
                  	      
        	// waterShift is -3 for modes 1 and 4 and +3 for modes 2 and 3.
        	int  waterX = 0, waterY = 0, waterShift = (this.getMode() == 1 || this.getMode() == 4 ) ? -3 : +3;
        	
            // Spray for a type 1 sprite that is not attacking, with the property flag set and key
            // 1 held or tapped; this copy handles modes 3 and 4 so the spray is drawn behind the
            // body.
            if(this.parentGame.data.properties[1][0] == 1 && (this.type == 1 && !this.attacking) && ((this.parentGame.key1Pressed && (this.getMode() == 4 || this.getMode() == 3) )  || (this.parentGame.key1Hit && (this.getMode() == 4 || this.getMode() == 3)) )) {
            	
            	// key1Hit is a one-shot flag: consuming it here makes one tap spray once.
            	if (this.parentGame.key1Hit)
        			this.parentGame.key1Hit = false;

            	// In this branch mode is 3 or 4, so waterY is always 0.
            	waterX = waterShift; waterY = (this.getMode() == 1 || this.getMode() == 2)?this.parent.tileStep:0;
            	
            	// On level 19 spraying is blocked until timerTicks reaches 300 - percent*3/2; with
            	// percent 40 that is 240. A blocked spray only shows the text and spends no ammo.
            	if( this.parentGame.level == 19 && this.parentGame.timerTicks < (300 - (this.parentGame.percent*3/2))  ) {
            		this.parentGame.showText(GameConfig.texts[61]);
            	} else {

            		// The ammo spent is the renderer's player's, while the test below reads this
            		// sprite's own ammo; the two match when this sprite is that player.
            		this.parent.player.ammo--;
                    // Once ammo is 0 or less, attacking turns true and the !attacking test stops
                    // further sprays.
                    if(this.ammo<=0) this.attacking = true; else this.attacking = false ;
                    g.drawImage(this.parentGame.waterFrames[this.getMode()], this.posX - this.parent.viewX - this.offsetX +  waterX, this.posY - this.parent.viewY - this.offsetY + waterY , Graphics.TOP |  Graphics.LEFT);
            		 
            		// When this sprite is the player, resetting its frameTimer opens the hit
            		// window that type 2 and type 3 sprites read from the player's frameTimer.
            		if(this.parentGame.isNearby(this.parentGame.npcSprite, this.parentGame.player, 3) || this.parentGame.isNearby(this.parentGame.endSprite, this.parentGame.player, 3)) 
                    	this.frameTimer = 0;
            		
            	}
            }
            
            // Type 2 enters only while the player's frameTimer is under hitWindow and then draws
            // no body here, leaving just its marker below; outside the window it falls through to
            // the normal drawing. Type 3 always enters.
            if( (this.type == 2 && this.parent.player.frameTimer < this.hitWindow) || this.type==3 ) {
            	
            	/* type 3 blinks during its first frames and shows a health bar */
	            if(this.type == 3 && ((this.frameTimer > 6) || (this.frameTimer <= 6 && this.frameTimer%2==0)) && this.parent.player.frameTimer > this.hitWindow   ) {
	         
	            	// Type 3 draws only when the player's frameTimer is past hitWindow, and while
	            	// its own frameTimer is 6 or less only on even values: after a drop reset it
	            	// is hidden at 1, 3 and 5, shown at 2, 4 and 6, then steady. Modes 2 and 4
	            	// take the mirrored row and the flipped draw.
	            	if(this.mode != 1 && this.mode != 3) {
	            		this.selectSequence(this.facing,true);
	                	if(this.frames[this.seq[this.seqIndex]] != null) directGraphics.drawImage(this.frames[this.seq[this.seqIndex]], this.posX - this.parent.viewX - this.offsetX + 20, this.posY - this.parent.viewY - this.offsetY + 50, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);               
	            	} else {
	            		if(this.frames[this.seq[this.seqIndex]] != null) g.drawImage(this.frames[this.seq[this.seqIndex]], this.posX - this.parent.viewX - this.offsetX + 20, this.posY - this.parent.viewY - this.offsetY + 50, Graphics.BOTTOM | Graphics.HCENTER);               
	            	}
	            	  
	            	
	            	/* health bar */
	            	g.setColor(0x888888);
	                g.fillRect(this.posX - this.parent.viewX - this.offsetX + 5, this.posY - this.parent.viewY - this.offsetY - 3, 32, 3);
	                g.setColor(0x000000);
	                g.fillRect(this.posX - this.parent.viewX - this.offsetX + 1 + 5, this.posY - this.parent.viewY - this.offsetY - 2, 30, 1);
	                g.setColor(0xFB5730);
	                // Fill width is health*30/maxHealth, truncated: health 10 of 40 gives 300/40 =
	                // 7 pixels of the 30-pixel track.
	                g.fillRect(this.posX - this.parent.viewX - this.offsetX + 1 + 5, this.posY - this.parent.viewY - this.offsetY - 2, this.health*30/this.maxHealth, 1);
	            	
	            	
	            	
	            } 
            } else if(this.mode != 1 && this.mode != 3 ) {
            	/* modes 2 and 4 are drawn mirrored */
            	this.selectSequence(this.facing,true);
               	// Modes 2 and 4 reload seq from the mirrored row on each paint, and update
               	// restores the plain row, so seq switches between the two within every tick.
               	if(this.frames[this.seq[this.seqIndex]] != null) directGraphics.drawImage(this.frames[this.seq[this.seqIndex]], this.posX - this.parent.viewX - this.offsetX + 6, this.posY - this.parent.viewY - this.offsetY + 26, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);               
            } else {
            	// Modes 1 and 3 use the unflipped row, anchored bottom-centre 6 right and 26 down
            	// from the corner.
            	if(this.frames[this.seq[this.seqIndex]] != null) g.drawImage(this.frames[this.seq[this.seqIndex]], this.posX - this.parent.viewX - this.offsetX + 6, this.posY - this.parent.viewY - this.offsetY + 26, Graphics.BOTTOM | Graphics.HCENTER);               
            }
               
          
          
            // Same spray logic for modes 1 and 2, drawn after the body so it appears in front;
            // here waterY is tileStep.
            if(this.parentGame.data.properties[1][0] == 1 && (this.type == 1 && !this.attacking) && ((this.parentGame.key1Pressed && (this.getMode() == 1 || this.getMode() == 2) )  || (this.parentGame.key1Hit && (this.getMode() == 1 || this.getMode() == 2)) )) {
            	
            	if (this.parentGame.key1Hit)
        			this.parentGame.key1Hit = false;

            	waterX = waterShift; waterY = (this.getMode() == 1 || this.getMode() == 2)?this.parent.tileStep:0;
  
            	if( this.parentGame.level == 19 && this.parentGame.timerTicks < (300 - (this.parentGame.percent*3/2))  ) {
            		this.parentGame.showText(GameConfig.texts[61]);
            	} else {

            		this.parent.player.ammo--;
                    if(this.ammo<=0) this.attacking = true; else this.attacking = false ;
                    g.drawImage(this.parentGame.waterFrames[this.getMode()], this.posX - this.parent.viewX - this.offsetX +  waterX, this.posY - this.parent.viewY - this.offsetY + waterY , Graphics.TOP |  Graphics.LEFT);
            		 
            		if(this.parentGame.isNearby(this.parentGame.npcSprite, this.parentGame.player, 3) || this.parentGame.isNearby(this.parentGame.endSprite, this.parentGame.player, 3)) 
                    	this.frameTimer = 0;
            		
            	}
            }
            
           
            
            
            // hit marker while the focus unit was recently hit
            if( ( (this.type == 2 || this.type==3)  && this.parent.player.frameTimer < this.hitWindow && this.parent.player.frameTimer > 0  ) && !alerted ){
            	// Set while the player's hit window is open; update then holds this sprite's
            	// facing-3 movement until the next paint clears it.
            	alerted = true;
            	
            	
	            if( ( (this.type == 2 || this.type==3)  && this.parent.player.frameTimer < this.hitWindow && this.parent.player.frameTimer > 0 ) && alerted ){
	            	
	            	if(this.type==2) {
	            		// Type 2 shows selectorImage in place of its body during the window.
	            		g.drawImage(this.parentGame.selectorImage, this.posX - this.parent.viewX - this.offsetX, this.posY - this.parent.viewY - this.offsetY, Graphics.TOP | Graphics.LEFT);
	            	} else if(this.type==3) {
	            		g.drawImage(this.parentGame.bonusImage, this.posX - this.parent.viewX - this.offsetX, this.posY - this.parent.viewY - this.offsetY, Graphics.TOP | Graphics.LEFT);
		            	// Each paint in the window costs the end sprite one health: with hitWindow
		            	// 5, player frameTimer values 1 to 4 remove 4.
		            	this.parentGame.endSprite.health--;
	            	}
		            	
	
	            } else {
	            	alerted = false;
	            }
	            
            	
	      }
            
            /* randomly fire a drop at the focus unit when the player is near the end sprite */
            if(this.type == 3 && (GameMidlet.nextRandomPositive() % 6) == 0 && this.frameTimer > 10 && this.parentGame.isNearby(this.parentGame.player, this.parentGame.endSprite, 7)) {
            	
            	// The target is the player's pixel position at firing time; frameTimer 0 starts
            	// the trail for frameTimer 1 to 9 and the blink. The 1-in-6 roll only runs once
            	// frameTimer exceeds 10.
            	this.trailX = this.parent.player.posX;
            	this.trailY = this.parent.player.posY;
            	this.frameTimer = 0;
            }
       	
        }
       
    }
    
    /**
     * Draws the drop as three vertical lines from the top of the screen down to tracerY at the
     * target's screen x, a light centre between two red sides, and damages the player when it
     * lands.
     */
    private void drawTrail(Graphics g, int trailEndX, int trailEndY){
    	
    	// Adding the player's offsetX back cancels the subtraction below, so the lines fall at
    	// trailEndX - viewX.
    	int trailWidth = this.parent.player.offsetX;
    	
        // The trail grows linearly with frameTimer: a target 95 px down the view gives (95+11)/9
        // = 11 px per frame, reaching 99 at frameTimer 9, the last frame of the trail.
        int tracerY = (trailEndY - this.parent.viewY - this.parent.player.offsetY + 11) / 9 * this.frameTimer;
        
        
        g.setColor(0xFFF8F7);
        g.drawLine(trailEndX - this.parent.viewX - this.parent.player.offsetX + trailWidth, 0, trailEndX - this.parent.viewX - this.parent.player.offsetX + trailWidth, tracerY);
        
        g.setColor(0xFB5730);
        
        g.drawLine(trailEndX - this.parent.viewX - this.parent.player.offsetX - 1 + trailWidth, 0, trailEndX - this.parent.viewX - this.parent.player.offsetX - 1 + trailWidth, tracerY);
        g.drawLine(trailEndX - this.parent.viewX - this.parent.player.offsetX + 1 + trailWidth, 0, trailEndX - this.parent.viewX - this.parent.player.offsetX + 1 + trailWidth, tracerY);
    
        
     	// A hit needs the player's posX to still equal the saved target x and the trail to reach
     	// within 1 pixel of the target's screen y. With the 95-pixel example the threshold is 94:
     	// frame 8 reaches 88, frame 9 reaches 99, so only frame 9 hits. Since tracerY only grows,
     	// each trail frame after the first hit hits again.
     	if (trailEndX == this.parent.player.posX && tracerY >= trailEndY - this.parent.viewY - this.parent.player.offsetY - 1) {
			
	    	 // trail reached the focus unit: sparks and damage
	    	 this.drawSparks(g, 0xFB5730, trailEndX - this.parent.viewX - this.parent.player.offsetX, trailEndY - this.parent.viewY - this.parent.player.offsetY, 12, 18, 40);
	     	
	    	this.parent.player.health-=3;
	    	
	        try {
	        	// Vibration runs only when sound is enabled; any exception from it is printed and
	        	// swallowed so painting goes on.
	        	if(GameMidlet.soundEnabled)
	        		DeviceControl.startVibra(50, 300);
	        } catch(Exception ex){ ex.printStackTrace(); }
		}
    
 }
 
 /**
  * Draws amount/4 two-pixel squares at random offsets from the start point; amount under 4 draws
  * nothing, and xDist and yDist must be non-zero because they are used as a modulus.
  */
 void drawSparks(Graphics g, int sparkColor, int startX, int startY, int xDist, int yDist, int amount) {
    	g.setColor(sparkColor);
        for (int i = 0; i < amount/4; i++ ) {
     		g.fillRect(startX + (GameMidlet.nextRandomPositive() % xDist), startY + (GameMidlet.nextRandomPositive() % yDist), 2, 2);   
        }
    }
    
    /**
     * Sets mode towards the target tile along the larger of the column and row differences: column
     * gain gives 2, column loss 4, otherwise row loss 3 and row gain 1. Ties go to the column,
     * rightwards first. From (5, 5): target (7, 4) gives 2, (5, 2) gives 3, (5, 8) gives 1, and
     * (5, 5) itself gives 2.
     */
    public void steerTowards(int towardsX, int towardsY) {
    	 
    	if(this.type == 3 && (GameMidlet.nextRandomPositive() % 10) < 5) {
    		// keep the current direction half of the time
    	} else if( ((towardsX >= this.column && towardsY >= this.row) && ( (towardsX-this.column) >= (towardsY - this.row) )) 
    		 || ((towardsX >= this.column && towardsY<= this.row) && ( (towardsX-this.column) >= (this.row - towardsY) )) ) {
            // go right
           this.setMode(2);
        } else if( ((towardsX <= this.column && towardsY <= this.row) && ( (this.column-towardsX) >= (this.row - towardsY) )) 
       		 || ((towardsX <= this.column && towardsY>= this.row) && ( (this.column-towardsX) >= (towardsY -this.row) )) ) {
             // go left
            this.setMode(4);
        } else if( ( (towardsX <= this.column) && (towardsY <= this.row)&& ( (this.column-towardsX) <= (this.row - towardsY) )) 
          		 || ((towardsX >= this.column && towardsY<= this.row) && ( (towardsX - this.column) <= (this.row - towardsY) )) ) {
                // go up
               this.setMode(3);
        } else
            this.setMode(1);
    
    }

	
	int getMode() {
		return this.mode;
	}

    /**
     * This call has a side effect: a target on the player's tile costs the focus unit 1 health and
     * vibrates, on every call. Otherwise the bounds are inclusive, columns 0..mapWidth and rows
     * 0..mapHeight.
     */
    boolean isWalkable(int column, int row) {
    	
    	if(column == this.parentGame.player.column && row == this.parentGame.player.row) {
    		
    		this.parent.player.health--;
        	
        	
            try {
            	if(GameMidlet.soundEnabled)
            		DeviceControl.startVibra(50, 300);
            } catch(Exception ex){ ex.printStackTrace(); }
            
    		// false makes update's autonomous branch take the bounce-back move instead of stepping
    		// onto the player.
    		return false;
    	} else if(column <= this.parent.mapWidth && row <= this.parent.mapHeight
            && column >= 0 && row >= 0 ) return true;
        
        return false;
       
    }

    /**
     * Builds each box from position, offset and offsets, then reports a hit if any corner of
     * either box lies inside the other, edges included. Example: x spans 10 to 20 and 15 to 30
     * with equal y spans: the right edge 20 lies inside 15 to 30, so it returns true.
     */
    public final boolean collidesWith(Sprite other) {
        
        int spriteX = this.posX - this.offsetX + this.offsets[0];
        int spriteY = this.posY - this.offsetY + this.offsets[1];
        int spriteRight = spriteX + this.offsets[2];
        int spriteBottom = spriteY + this.offsets[3];
   
        int otherX = other.posX - other.offsetX + other.offsets[0];
        int otherY = other.posY - other.offsetY + other.offsets[1];
        int otherRight = otherX + other.offsets[2];
        int otherBottom = otherY + other.offsets[3];
       

        if (spriteX >= otherX && spriteX <= otherRight && spriteY >= otherY && spriteY <= otherBottom)
            return true;
        
        else if (spriteX >= otherX && spriteX <= otherRight && spriteBottom >= otherY && spriteBottom <= otherBottom)
            return true;
        else if (spriteRight >= otherX && spriteRight <= otherRight && spriteY >= otherY && spriteY <= otherBottom)
            return true;
        else if (spriteRight >= otherX && spriteRight <= otherRight && spriteBottom >= otherY && spriteBottom <= otherBottom)
            return true;  
        
        else if (otherX >= spriteX && otherX <= spriteRight && otherY >= spriteY && otherY <= spriteBottom) // q1
            return true;
        
        else if (otherX >= spriteX && otherX <= spriteRight && otherBottom >= spriteY && otherBottom <= spriteBottom) // q2
            return true;
        else if (otherRight >= spriteX && otherRight <= spriteRight && otherY >= spriteY && otherY <= spriteBottom) // q3
            return true;
        else if (otherRight >= spriteX && otherRight <= spriteRight && otherBottom >= spriteY && otherBottom <= spriteBottom) // q4
            return true;
        
        return false;
    }

    
    /**
     * Returns true at most once per timeLimit milliseconds and restarts the interval on success;
     * while lastMoveTime is still 0 the first call returns true.
     */
    private final boolean throttle(int timeLimit) {
		if ((System.currentTimeMillis() - this.lastMoveTime) >= timeLimit) {
			this.lastMoveTime = System.currentTimeMillis();
			return true;
		} else {
    		return false;
    	}
    }

    
	
    /**
     * Moves by pixels, then recomputes the isometric tile as the inverse of setPosition. With
     * originX 100, tileStep 16, tileHalf 32, pixel (132, 40) gives column (40+16)/16 = 3 and row
     * (40-16)/16 = 1. When the tile changes, the occupancy mark moves from the old tile to the new
     * one.
     */
    public final void translate(int offsetX, int offsetY) {
        this.posX += offsetX;
        this.posY += offsetY;

        this.column = (posY + (((posX - this.parent.originX) * this.parent.tileStep) / this.parent.tileHalf)) / this.parent.tileStep;
        this.row = (posY - (((posX - this.parent.originX) * this.parent.tileStep) / this.parent.tileHalf)) / this.parent.tileStep;
        
        if(column != lastColumn || row != lastRow) {
        	this.parent.clearOccupancy(lastColumn, lastRow);
        	this.parent.markOccupied(column, row);
        	lastColumn = column;
        	lastRow = row;
        }
        
    }

    
    /**
     * Steps seqIndex and wraps it to 0 past the end; paint draws frames[seq[seqIndex]], so
     * seqIndex is what animates.
     */
    private final void advanceSequence() {
    	
    	if(this.seq == null ) return;
    	
        this.seqIndex++;

        if (this.seqIndex >= this.seq.length || this.seqIndex < 0)
            this.seqIndex = 0;
         
        this.setFrame(this.seq[this.seqIndex]);
       
    }


   
    void setFacing(int facing){
    	this.facing = facing;
    }

    
	
    /**
     * Places the anchor on the tile and records it as the occupied tile: tile (3, 1) with originX
     * 100, tileHalf 32, tileStep 16 gives pixel (132, 40). It marks the new tile without calling
     * clearOccupancy.
     */
    public final void setPosition(int col, int rw) {
    	this.column = col;
    	this.lastColumn = this.column;
    	this.row = rw;
    	this.lastRow = this.row;
        this.posX = this.parent.originX + ( (this.parent.tileHalf * (col - this.row)) / 2);
        this.posY = (this.parent.tileStep * (col + this.row)) / 2 + (this.parent.tileStep / 2);
        this.parent.markOccupied(col, rw);
    }

    public final void setFrame(int sequenceIndex) {
        // Only 0 passes the range check; any other index, negative included, stores 0.
        if (sequenceIndex >= 0 && sequenceIndex < 1)
            this.frame = sequenceIndex;
        else
            this.frame = 0;
    }

    
	
    public final void setSequence(int[] sequence) {
        this.seq = sequence;
        this.seqIndex = 0;
        // The sequence must be non-null and non-empty, as its first entry is read at once.
        this.frame = this.seq[this.seqIndex];
    }

    
	
    /**
     * Table 1 to 4 selects walk, attack, idle or idleSeqN; the row is mode-1, or mode-2 when
     * mirrored. Other table values leave seq unchanged.
     */
    void selectSequence(int table, boolean mirrored){
    	int step = 1;
    	if(mirrored) step += 1;
    	switch(table){
    	case 1: this.seq = walkSeq[getMode()-step];break;
    	case 2: this.seq = attackSeq[getMode()-step];break;
    	case 3: this.seq = idleSeq[getMode()-step];break;
    	case 4: this.seq = idleSeqN[getMode()-step];break;
    	}
    }


    int frame;
    /**
     * While false, paint draws nothing but still advances frameTimer.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

	/**
	 * Modes 1 to 4 match the four rows of each sequence table.
	 */
	void setMode(int mode) {
		this.mode = mode;
		
	}
	
	int maxHealth;
	/**
	 * Sprite master loop
	 */
	public final void update() {     
      
		
		this.advanceSequence();
    	selectSequence(this.facing,false);
		
		// Moving while facing 2 spends the focus unit's stamina, one every third tick. At 0 the
		// unit finishes and drops to facing 1. stamina starts at -1, so it must refill before
		// this applies.
		if(this.facing==2 && (this.parentGame.rightPressed || this.parentGame.upPressed || this.parentGame.downPressed || this.parentGame.leftPressed ) && this.parent.player.stamina >= 0 ) {
    		
    		if(this.parentGame.level_tickTimer % 3 == 0) { this.parent.player.stamina--;  } /* moving in mode 2 uses up stamina */   		
    		// Dropping to facing 1 also cuts the step from 3 to 2 and switches to the walk table
    		// on the next tick.
    		if(this.parent.player.stamina==0) {  this.parent.player.finished = true; this.facing=1; }
    		
    	} else  {
    		
    		// Type 1 refills stamina by one every tenth tick, up to GameConfig.maxStats[2].
    		if(this.type == 1 && this.parentGame.level_tickTimer % 10 == 0 && this.parent.player.stamina < GameConfig.maxStats[2]) { this.parent.player.stamina++;  } /* otherwise stamina slowly refills up to its limit */
    		
    	}

		int step =  (this.facing == 2)? stepLarge:(this.facing == 3)? stepMin:stepSmall ;
		if(this.facing == 1 || this.facing == 2){    	
	    	// The mode turns to the key's direction even when the tile is blocked, so the sprite
	    	// faces the wall.
	    	if (this.parentGame.leftPressed) {
	    		// Player-controlled moves ask the renderer's isWalkable; this class's own
	    		// isWalkable is used only by the autonomous branch.
	    		if(this.parent.isWalkable(column - 1, row)) {
	    			// With tileHalf twice tileStep, (-2s, -s) lowers posY + (posX-originX)/2 by 2s
	    			// and leaves the row term unchanged, so the sprite drifts along the column
	    			// axis; with tileStep 16 and s 2 a tile change takes 4 steps.
	    			this.translate(-step<<1,-step);
	    		 }
	    		if(this.getMode()!=4) this.setMode(4);
	    	 } else if (this.parentGame.rightPressed) {
	    		 if(this.parent.isWalkable(column + 1 , row)) {
	    			 this.translate(step<<1,step);
	    		 }
	    		 if(this.getMode()!=2) this.setMode(2);
	    	 } else if (this.parentGame.upPressed) {
	    		 if(this.parent.isWalkable(column , row-1)) {
	    			 this.translate(step<<1,-step);
	    		 }
	    		 if(this.getMode()!=3) this.setMode(3);
	    	 } else if (this.parentGame.downPressed) {
	    		 if(this.parent.isWalkable(column , row+1)) {
	    			 this.translate(-step<<1,step);
	    		 }
	    	     
	    		 if(this.getMode()!=1) this.setMode(1);
	    	 } else
	            seqIndex = 0;
		} else {
			
			// Autonomous movement runs for facing 3 while not alerted and the player's frameTimer
			// is past hitWindow, and for type 4 always.
			if((this.facing == 3 && !this.alerted && this.parent.player.frameTimer > this.hitWindow) ||  this.type == 4) {
		 		      			      	
				if(getMode() == 4) {
				    
					// This class's isWalkable costs the player a health point when the player
					// blocks the tile. A blocked move pushes back by 16s by 4s in the opposite
					// direction: stepMin 1 gives 16 by 4 pixels, stepSmall 2 gives 32 by 8.
					if(this.isWalkable(column-1 , row)) {
		    			 this.translate(-step<<1,-step);
		    		 } else this.translate((step<<4),(step<<2));// bounce back when blocked
					
				} else if(getMode() == 2) {
						
					if(this.isWalkable(column + 1 , row)) {
		    			 this.translate(step<<1,step);
		    		 } else this.translate(-(step<<4),-(step<<2));
					
					
				} else if(getMode() == 3) {
					
					if(this.isWalkable(column , row - 1 ))  {
		    			 this.translate(step<<1,-step);
		    		 }  else this.translate(-(step<<4),step<<2);
				
				} else if(getMode() == 1) {
					
					if(this.isWalkable(column , row + 1))  {
		    			 this.translate(-step<<1,step);
		    		 } else this.translate(step<<4,-(step<<2));
				
				}
				
				// Steering after the move means the new mode applies from the next tick.
				this.steerTowards(this.parent.player.column, this.parent.player.row);
				
			} 
			
		}
	   
		 // Type 3 steers every tick whatever its facing, so a type 3 sprite in the autonomous
		 // branch gets two steering chances per tick.
		 if(this.type == 3) {
	    	 
	    	this.steerTowards(this.parent.player.column, this.parent.player.row); 
	     }
    }
    
}
