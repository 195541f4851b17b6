/*
 * Runs the scene state machine and the in-level rules on a 128×128 screen, with positions in
 * 1/128-pixel units and tiles 22 pixels square. runFrame is called each frame and dispatches on
 * currentScene to an intro, title menu, help text, level, resume, pause menu, game-over or ending
 * handler; most of these call their own init while their sceneInitialized entry is false. runFrame
 * then draws the square-wipe fade that moves to the next scene. Inside a level, updateEntity
 * handles one actor per call by the type byte in its flags, routing the player through
 * updatePlayer. The collision helpers pass tileX, tileY and the contact results to each other
 * through static fields rather than return values. Lives and stage are kept across sessions
 * through a small save header.
 */
package game;

import java.util.Random;

public class GameScene extends GameCanvas
{	
	/**
	 * Index 1 is left blank here and overwritten by runOptions each frame with the sound label, so
	 * this static array is shared mutable state.
	 */
	public static String pauseMenuItems[]={ "BACK TO GAME", "", "EXIT" };
	/**
	 * Indices match the commands in runTitle: 0 new game, 1 continue, 2 a sound label written each
	 * frame, 3 help, 4 exit.
	 */
	public static String mainMenuItems[]={ "START GAME", "CONTINUE", "", "HELP", "EXIT" };

	/**
	 * Indexed by scene number. A false entry makes runFrame release sprites and reset objects, and
	 * makes the scene's run method call its init on the next frame. The end of a fade-in clears
	 * the entry of the scene being left.
	 */
	public static boolean sceneInitialized[]=new boolean[10];
	/**
	 * Set by the intro key count. It enables the free-camera and level-skip keys in updatePlayer.
	 */
	public static boolean playerActive=false;
	public static boolean freeCamera=false;
	/**
	 * Frames left to show message. drawHud decrements it, and runIntro reuses it as the delay
	 * before leaving the intro.
	 */
	public static int messageTimer;
	public static String message;

	public static boolean startRequested=false;
    /**
     * 0 does nothing; 1 intro, 2 title, 3 help, 4 level, 5 resume after a lost life, 6 pause menu,
     * 7 game over, 8 ending, matching the switch in runFrame.
     */
    public static int currentScene=0;

    public static final int[] palette=
    {
    	 0xFFFF00
    	,0x00FF00
    	,0x0000FF
    	,0xFF0000
    	,0xFFFF00FF
    	,0xFF00FFFF
    	,0xFF990099
    	,0xFF009900
    	,0xFF440099
    	,0x55002233
    	,0xFF886600
    	,0xFF777711		
    };
    
    public static void fillRect( int x, int y, int w, int h, int c )
    {
    	graphics.setColor(c);
    	graphics.fillRect(x, y, w, h);
    }
    
    // c1 is the outline colour, c2 the fill colour
    public static void fillOutlinedRect( int x, int y, int w, int h, int c1, int c2 )
    {
    	// The fill is drawn first and the outline second, so the outline stays visible on top.
    	// drawRect covers w+1 by h+1 pixels, one more than the fill in each direction.
    	graphics.setColor(c2);
    	graphics.fillRect(x, y, w, h);
    	
    	graphics.setColor(c1);
    	graphics.drawRect(x, y, w, h);
    }
       
    /**
     * Clears keyMask so the key that asked for the start is not also read as input on the next
     * frame.
     */
    public static void requestStart()
    {
    	startRequested=true;
        keyMask=0;
    }

    public static void runFrame()
	{
        // Nothing runs while paused; quit sets it before shutting down.
        if( paused )
            return;

		// The script VM draws through these, so they are refreshed each frame before any scene
		// runs scripts.
		ScriptVm.graphics=graphics;
		ScriptVm.directGraphics=directGraphics;

        // Entering a scene whose flag is false first drops the previous scene's sprites and
        // objects; the scene's init then loads new ones. endLife avoids this for the resume by
        // marking scene 5 as initialized.
        if( !sceneInitialized[currentScene] )
    		Sprite.releaseAll();

        if( !sceneInitialized[currentScene] )
            GameObject.resetAll();

        // Advances the generator once per frame, so later rolls also depend on how many frames
        // have passed.
        random.nextInt();
  		   	  
    	switch( currentScene )
    	{
    	case 0: break;
    	case 1: runIntro(); break;
    	case 2:  runTitle(); break;
    	case 3: runHelp(); break;
		case 4: runLevel(); break;
    	case 5:	resumeLevel();  break;	
    	case 6: runOptions(); break;
    	case 7: runGameOver(); break;
    	case 8: runEnding(); break;
    	}

        // A fade runs for five frames. Fading in, the 16-pixel squares grow 1, 2, 4, 8, 16 and
        // cover the screen; fading out, they shrink 16, 8, 4, 2, 1 and uncover it. The sign of
        // fadeDirection gives the direction and its magnitude the scene to enter.
        if( fadeDirection!=0 )
        {
    		
    		// Once the fade-in squares reach full size, the screen is filled black and the loading
    		// caption is shown. limitFps is cleared for these frames and set again when the timer
    		// ends.
    		if( fadeRadius>=16 && fadeDirection>0 )
    		{
    			limitFps=false;
   				fillRect( 0, 0, 128, 128, 0x000000 );
    			
    			// Stage -1 shows LOADING..., stage 0 shows TRAINING, and any positive stage shows
    			// its number.
    			if( stage<0 )
    				TextRenderer.setText("LOADING...");
    			else
    			if( stage==0 )
    				TextRenderer.setText("TRAINING");
    			else
    				TextRenderer.setText("STAGE ").append(stage);
    			
    			TextRenderer.drawText(64,64,0,12);    			
    		}
    		else
    		{
				int x,y;
				
				for( y=0; y<128; y+=16 )
					for( x=0; x<128; x+=16 )
					{
						// The size is capped at 16 so no square spills into its neighbours. The
						// offset (16-size)/2 centres each one; for example, size 4 starts 6 pixels
						// into its cell.
						int size=Math.min(fadeRadius,16);
						fillRect( x + (16-size)/2, y + (16-size)/2, size, size, 0 );
					}
				
				if( fadeDirection>0 )
					fadeRadius<<=1;
				else
					fadeRadius>>=1;
    		}
	
			// Only a fade-in switches scenes. It clears the init flag of the scene being left, so
			// re-entering that scene reinitializes it, and it jumps to the scene number held in
			// fadeDirection. A fade-out ends with no scene change.
			if( --fadeTimer==0 )
			{
				limitFps=true;
				if( fadeDirection>0 )
				{					
					sceneInitialized[currentScene]=false;
					currentScene=fadeDirection;
				}
			}
        }

		// During play, either bit of 0x600000 opens the pause menu unless a text box is open. The
		// level's init flag stays set, so the first menu item returns to the level without
		// reloading it.
		if( currentScene==4 && (keyMask&0x600000)!=0 && textId==0 )
		{
			keyMask=0;

            setMenu(pauseMenuItems);
            currentScene=6;
            // runOptions has no init of its own, so the flag is set here to keep runFrame from
            // releasing sprites and objects on entry.
            sceneInitialized[6]=true;
		}	
	}
    
    public static int fadeRadius, fadeDirection, fadeTimer;
    /**
     * Reveals the current scene and never switches. Scenes call it from their init with 1, which
     * gives fadeDirection -1.
     */
    public static void beginFadeOut( int nextStep )
    {
    	fadeRadius=16; fadeDirection=-nextStep; fadeTimer=5;
    }
    /**
     * Covers the screen, then enters scene nextStep; for example, beginFadeIn(4) loads the level
     * after five frames.
     */
    public static void beginFadeIn( int nextStep )
    {
    	fadeRadius=1; fadeDirection=nextStep; fadeTimer=5;
    }
  
    /**
     * The script data must be loaded before Sprite.frameIndex and GameObject.scratchShorts are
     * pointed at ScriptVm.code. After the init script runs, the game starts in the intro with
     * fresh stats.
     */
    public static void initGameData()
    {
    	loadSettings();
    	ScriptVm.loadScriptData();
		Sprite.frameIndex=ScriptVm.code;
		GameObject.scratchShorts=ScriptVm.code;        

        ScriptVm.run("init");
        currentScene=1;
		resetStats();
    }
    
    public static String emptyText="";
    public static int scrollStart;
    public static int currentRow;
    public static int charIndex;
    public static boolean textFinished;

    /**
     * textId 0 means no text is open; the level, the HUD and the pause check test it. textStyle
     * flips each time a page break is crossed.
     */
    public static int textId, textStyle;
    public static int textColor;

    public static byte[] scratchBuffer=new byte[64]; 

    /**
     * Returns the shared ScriptVm.strBuffer, overwritten by each call. Callers read
     * ScriptVm.lastLength right afterwards for that record.
     */
    public static byte[] readTextRow( int id )
    {
		// Positions the VM at row id of text textId and leaves that row in the shared buffer.
		ScriptVm.skipEntries( textId, id );
		return ScriptVm.strBuffer;
    }
    
    /**
     * Starts a text at its first row with one character revealed and no page finished.
     */
    public static void startText( int newId )
    {
        charIndex=1; scrollStart=0; currentRow=0;
        textId=newId; textStyle=1; textColor=0; textFinished=false;
    }

    /**
     * Draws rows scrollStart to currentRow-1 in full and the current row up to charIndex, 7 pixels
     * apart from textY, then advances the reveal. A page holds at most maxLines rows; one empty
     * row ends a page, and two empty rows in a row end the text.
     */
    public static void updateTextBox( int y, int textY, int maxLines )
    {
		if( textId==0 )
			return;

		// When a page is fully shown, a key moves on and the next row starts a new page. An empty
		// row is a page break: it toggles textStyle and skips to the row after it. A second empty
		// row closes the text. keyMask is cleared so the same press does not also close the box
		// below.
		if( textFinished && ((keyMask&0x50000)!=0 || (keyMask&0x4010)!=0) )
        {
       		keyMask=0;
		    textFinished=false; charIndex=1;

            currentRow++;
			readTextRow(currentRow);

            if( ScriptVm.lastLength==0 )
            {
                readTextRow(currentRow+1);
		        if( ScriptVm.lastLength==0 )
                {
                    textId=0;
                    return;
                }

                textStyle^=1;
                readTextRow(++currentRow);
            }

            scrollStart=currentRow;
        }

        // Either bit of 0x4010 closes the text at once, unless the branch above has just used the
        // press.
        if( (keyMask&0x4010)!=0 )
        {
            keyMask=0; textId=0;
            return;
        }

		int pos=textY;
		int r;

		// Each readTextRow overwrites the shared buffer, so every row is drawn right after it is
		// read.
		for( r=scrollStart; r<currentRow; r++, pos+=7 )
			TextRenderer.drawBytes(readTextRow(r),y,pos,textColor,0);

		byte[] buf=readTextRow(r);
		// A zero byte at charIndex+1 cuts the current row before drawing, so only the revealed
		// part shows. The row is re-read on the next call, so the cut does not last.
		buf[charIndex+1]=0;
		TextRenderer.drawBytes(buf,y,pos,textColor,0);

		if( textFinished )
			return;

		// Holding a bit of 0x50000 reveals four characters a frame instead of one.
		charIndex+=(keyMask&0x50000)!=0 ? 4 : 1;

		// When the row is fully shown, the next row is tried. If the page already holds maxLines
		// rows (for example currentRow 6 with scrollStart 0 and maxLines 6), or that row is empty,
		// the index steps back and the page is marked finished. The 0x50000 bits are cleared so a
		// held speed-up key does not also turn the page.
		if( charIndex>=ScriptVm.lastLength )
		{
			charIndex=ScriptVm.lastLength;
		
            currentRow++;
			readTextRow(currentRow);
			if(  currentRow-scrollStart>=maxLines || ScriptVm.lastLength==0 )
            {
                currentRow--;
                keyMask &= ~0x50000;
			  	textFinished=true; 
            }
            else
				charIndex=1;
		}	
    }
 
    public static int menuCursor;
    public static String[] menuItems;
    
    public static void setMenu( String[] items )
    {
        menuItems=items; menuCursor=0;
    }
    
    /**
     * Draws each item in a 12-pixel row and highlights menuCursor with other colours and the wave
     * effect. With handleInput, it returns menuCursor when a bit of 0x50000 or 0x4010 is set, and
     * bits 4 and 8 move the cursor with wrap-around (with five items, moving up from 0 lands on
     * 4). It returns -1 otherwise. Without handleInput it only counts frameCounter.
     */
    public static int updateMenu( int x, int y, boolean handleInput )
    {
		int lineHeight=12;
		int color, border;
		
    	for( int i=0; i<menuItems.length; i++, y+=lineHeight )
    	{	    		
    	 	if( menuCursor==i )
    	 	{
    	 		color=0xFFEE0C;
    	 		border=0xFF7A0C;
    	 		TextRenderer.waveEnabled=true;
    	 	}
    	 	else
    	 	{
    	 		color=0x2F2F2F;
    	 		border=0x646464;
    	 		TextRenderer.waveEnabled=false;
    	 	}
    		
    	 	fillOutlinedRect( 25, y-4-2, 78, lineHeight, color, border );	    	 	
    		TextRenderer.drawString(menuItems[i],x,y,0,12);	    		
    	} 
    	
    	// Reset so that later text in the frame is drawn without the wave.
    	TextRenderer.waveEnabled=false;
		
		if( handleInput )
		{
    		if( (keyMask&0x50000)!=0 || (keyMask&0x4010)!=0 )
    		{
				keyMask=0;
				return menuCursor;			    
    		}
    		else	    		
    		if( (keyMask&4)!=0 )
    		{
    			keyMask=0;
    			menuCursor--;
    			if( menuCursor<0 )
    				menuCursor=menuItems.length-1;
    		}
    		else	    		
    		if( (keyMask&8)!=0 )
    		{
    			menuCursor++;
    			if( menuCursor>=menuItems.length )
    				menuCursor=0;
    			keyMask=0;
    		}
    	}
		else
		{
			frameCounter++;
		}

    	return -1;
    }

    public static boolean awaitingStart;

    /**
     * The cursor starts on CONTINUE when loadGame finds a save. loadGame also sets lives and stage
     * from the save, and START GAME resets them again.
     */
    public static void initTitle()
    {
		ScriptVm.run("title");

		beginFadeOut(1);

		setMenu(mainMenuItems);
		awaitingStart=true;
        sceneInitialized[2]=true;
    	
		menuCursor=loadGame()?1:0;    	
    }
    
    public static void runTitle()
    {
        if( !sceneInitialized[2] )
            initTitle();

    	Sprite.pool[0].drawAt( 0,0 );

        // While the fade-out runs only the background is drawn, so input waits until it ends.
        if( fadeTimer>0 )
            return;
		
		// The first key press only dismisses the prompt. It is cleared so it does not also pick a
		// menu item.
		if( awaitingStart )
		{
    		if( blinkOn )
    			TextRenderer.drawString("PRESS ANY KEY",64,64,0,12);
    		
    		if( keyMask!=0 )
    		{
    			keyMask=0;
    			awaitingStart=false;
    		}
    	}
		else
		{
    		// The blank item is relabelled each frame from settings[0], so a toggle shows on the
    		// next frame.
    		menuItems[2]=(settings[0]==0) ? "SOUND OFF" : "SOUND ON";
			int cmd=updateMenu(64,64,true);
    		
			switch( cmd )
			{
			// A new game starts at stage 0, which the loading screen labels TRAINING.
			case 0:	
				resetStats();
				stage=0;
				beginFadeIn(4);
				break;
				
			case 1:
				loadGame();
				beginFadeIn(4);
				break;
				
			case 2:
				toggleSetting(); 
				break;
				
			// Stage -1 makes the loading screen show LOADING... instead of a stage number.
			case 3:
				stage=-1;
				beginFadeIn(3);
				break;
				
			case 4:
				quit();
				break;
			}
		}
	}

    public static void initHelp()
    {
		ScriptVm.run("help");
		
		beginFadeOut(1);
		// The help script leaves the text id in register 1.
		startText(ScriptVm.registers[1]);
        sceneInitialized[3]=true;
    }

    public static void runHelp()
    {
        if( !sceneInitialized[3] )
            initHelp();
        
        Sprite.pool[0].drawAt(0,0);

        if( fadeTimer>0 )
            return;

		updateTextBox(1,4,16);

		// Closing the text returns to the title.
		if( textId==0 )
			beginFadeIn(2);
    }

    public static void initGameOver()
    {
		ScriptVm.run("help");
		
		beginFadeOut(1);
        sceneInitialized[7]=true;
    }

    public static void runGameOver()
    {
        if( !sceneInitialized[7] )
            initGameOver();
        
        Sprite.pool[0].drawAt(0,0);

        if( fadeTimer>0 )
            return;

		TextRenderer.waveEnabled=true;
   		TextRenderer.drawString("GAME OVER",64,64,0,12);
		TextRenderer.waveEnabled=false;
        
        if( (keyMask&0x50000)!=0 || (keyMask&0x4010)!=0 )
    	{
    	    keyMask=0; beginFadeIn(2);
        }
    }

    public static int introTicks;

    public static void initIntro()
    {
		ScriptVm.run("intro");
		beginFadeOut(1);
		
		// The intro stays up for 25 frames after its fade-out, then fades to the title. Stage -1
		// makes that fade show LOADING....
		messageTimer=25; introTicks=5;
		stage=-1;
		sceneInitialized[1]=true;
    }
    
    public static void runIntro()
    {
        if( !sceneInitialized[1] )
            initIntro();
		
		fillRect(0,0,128,128,0);
		Sprite.pool[0].drawAt(0,48);

        if( fadeTimer>0 )
            return;
		
		// pressing the key repeatedly on the intro enables the debug controls
		if( (keyMask&0x4000)!=0 )
			if( --introTicks<=0 )
			{
				// introTicks counts down on every frame that has bit 0x4000 set, so the fifth such
				// frame turns the debug controls on.
				playerActive=true;
			}
		
        if( messageTimer>0 )
        {
			if( --messageTimer==0 )
				beginFadeIn(2);
        }
    }
    
    public static int spawnAllowed( ScriptVm vm, int regCount, int x, int y )
    {
    	return 0;
    }
    
    public static void initEnding()
    {
		ScriptVm.run("ending");
		beginFadeOut(1);

		// As in initHelp, register 1 holds the text id after the script runs.
		startText(ScriptVm.registers[1]);
		sceneInitialized[8]=true;
    }
    
    public static void runEnding()
    {
        if( !sceneInitialized[8] )
            initEnding();

    	Sprite.pool[0].drawAt(0,0);
    	Sprite.pool[1].drawCell(0,56,25);    	
		// Resets the clip to the whole 128×128 screen before the text box is drawn.
		graphics.setClip(0,0,128,128);

		if( fadeTimer>0 )
			return;
		
		updateTextBox(1,64,6);

		// After the last page, play returns to the title with stage -1, so the fade shows
		// LOADING....
		if( textId==0 )
		{
			stage=-1;
			beginFadeIn(2);
		}
    }
    
    public static void runOptions()
	{
    	// The menu is drawn and reads input before the fade check. A choice made while fadeTimer
    	// is positive consumes the key but has no effect.
    	int cmd=updateMenu(64,42,true);
		
        if( fadeTimer>0 )
        	return;
        
       	pauseMenuItems[1]=(settings[0]==0) ? "SOUND OFF" : "SOUND ON";
    	
	    switch( cmd )
	    {
	    // Returns straight to the level. Its init flag is still set, so nothing reloads.
	    case 0: currentScene=4;  break;
	    case 1: toggleSetting(); break;
	    case 2:
	    	stage=-1; 
	    	beginFadeIn(2);
	    	// The fade end clears scene 6's flag, not scene 4's, so this line is what makes the
	    	// next start reload the level instead of resuming it.
	    	sceneInitialized[4]=false;
	    	break;
	    }
	}
    
    public static void snapCamera( Actor player )
    {
        // 11264 is 88 pixels (four 22-pixel tiles) in 1/128-pixel units, so the player sits 88
        // pixels from the camera origin on both axes. The camera jumps there instead of easing.
        screenX=player.posX-11264;
        screenY=player.posY-11264;

    	TileMap.cameraX=screenX; TileMap.cameraY=screenY;
    }
    
    /**
     * These hold the results of the latest collision pass and entity decode, shared between the
     * helpers instead of returned. tileX and tileY hold the actor's tile; tileType and contactType
     * hold the flags of tiles met sideways and underfoot; entityType, entityMode and entityGroup
     * are decoded from the current actor's flags.
     */
    public static boolean hitWall, onGround;
    public static int tileType, contactType, tileX, tileY, entityType, entityMode, entityGroup;
    public static boolean climbing;
    
    /**
     * Flags per tile id, read through TileMap.getTileAt. Here 4 stops sideways movement and
     * bounces a rising player, 2 or more can be landed on, and 1 and 3 let the player start
     * climbing. patrol treats 0 as no floor.
     */
    public static final byte[] tileFlags =
    {
    	0, 2, 2, 2, 2, 2, 2, 4, 4, 0, 0, 0, 0, 0, 0, 4,
    	4, 0, 0, 0, 0, 0, 0, 4, 4, 2, 4, 4, 2, 2, 2, 3,
    	3, 2, 2, 2, 0, 0, 0, 1, 1, 0, 2, 0, 0, 0, 0, 3, 1	
    };

    /**
     * Compares the tile column of the stored x in screenRect[0] with tileX and checks the row
     * above tileY for flag 4 in each column from the old one to the new one; moving from 3 to 5
     * checks columns 3, 4 and 5. On a hit it restores posX, sets tileX to the old column and
     * returns true. Otherwise it stores the new x and returns false with tileX unchanged.
     */
    public static boolean moveHorizontal( Actor actor )
    {
    	int x0=(actor.screenRect[0]>>7)/22;
    	int x1=tileX;
    	int dx=x1-x0;
    	
    	dx=signum(dx);
    	
    	if( dx==0 )
    	{
    		// Only the same-column case sets tileType from a tile; crossing columns leaves it 0.
    		// So a climb on a flag-1 tile can only start while the player stays in one column.
    		tileType=tileFlags[TileMap.getTileAt(x1,tileY-1)];

    		if( tileType==4 )
    		{
    			actor.posX=actor.screenRect[0];
    			tileX=x0;
	    		return true;    			
    		}
    	}
    	else
    	{
    		int i1=x1+dx; tileType=0; tileX=x0;

    		for( ; tileX!=i1; tileX+=dx )
    			if( tileFlags[TileMap.getTileAt(tileX,tileY-1)]==4 )
    			{
        			actor.posX=actor.screenRect[0];
        			tileX=x0;
    	    		return true;    			
    			}
    		
    		// The loop ends one column past x1, so this steps back to x1.
    		tileX-=dx;
    	}

		actor.screenRect[0]=actor.posX;
    	
		return false;
    }
    
    /**
     * Returns true when the actor lands this frame. A climbing player only records its tile's flag
     * in contactType. A rising actor never lands; a rising player under a flag-4 tile bounces with
     * half its speed reversed, so -704 becomes 352.
     */
    public static boolean moveVertical( Actor actor )
    {
    	int i1, i2, tile; 
    	
    	contactType=0;

    	if( entityType==1 && climbing )
			contactType=tileFlags[TileMap.getTileAt(tileX,tileY)];
    	else
    	if( actor.posY<actor.screenRect[1] )
    	{
    		if( entityType==1 && tileFlags[TileMap.getTileAt(tileX,tileY-1)]==4 )
    			actor.speedY=-(actor.speedY >> 1);
    	}
        else
    	{
    		// When falling or still, every second pixel row from the stored y to the new y is
    		// tested. A row within the top 5 pixels of a tile with flag 2 or more stops the fall,
    		// and posY snaps to that tile's top edge. For example, pixel row 44 lies in tile row 2
    		// and gives posY 44*128 = 5632, so after a landing tileY is the floor row.
    		for( i1=actor.screenRect[1]>>7, i2=actor.posY>>7; i1<=i2; i1+=2 )
    		{
    			tile=i1/22;
    			int type=tileFlags[TileMap.getTileAt(tileX,tile)];

    			if( type>=2 && i1%22<5 )
    			{
    				contactType=type;
    				
    				actor.posY=(tile*22)<<7;
		        	actor.screenRect[1]=actor.posY;
		        	return true;
		    	}
    		}
    	}

    	// With no landing, the new y becomes the stored y that the next frame sweeps from.
    	actor.screenRect[1]=actor.posY;

    	return false;
    }
    
    public static void updateTileCollision( Actor actor )
    {
    	// posX 5632 is pixel 44, which is column 2. moveVertical runs second because it reads the
    	// tileX that moveHorizontal may set back.
    	tileX=(actor.posX>>7)/22;
		tileY=(actor.posY>>7)/22;
    	
		hitWall=moveHorizontal(actor);

		onGround=moveVertical(actor);
    }
    
    /**
     * Making the stored position equal the current one means the next collision pass sweeps from
     * here, not from where the actor was before being moved.
     */
    public static void storePosition( Actor actor )
    {
    	actor.screenRect[0]=actor.posX;
    	actor.screenRect[1]=actor.posY;
    }

    public static void setPosition( Actor actor, int x, int y )
    {
    	actor.posX=x; actor.posY=y; storePosition(actor);
    }
    
    public static byte[] directionBits={0,1,2,4};

    /**
     * Moves tileX one column in the facing direction. With floor in row tileY and no flag-4 wall
     * in the row above, the actor goes on and turns only at the column limits in screenRect[4] and
     * screenRect[5]. A gap or a wall turns it around.
     */
    public static void patrol( Actor actor )
    {
    	if( actor.mirrored )
			tileX--;
		else 
			tileX++;

		if( tileFlags[TileMap.getTileAt(tileX,tileY)]!=0 &&
			tileFlags[TileMap.getTileAt(tileX,tileY-1)]!=4 )
		{
			if( tileX<=actor.screenRect[4] )
				actor.mirrored=false;
			else
			if( tileX>=actor.screenRect[5] )
				actor.mirrored=true;
    	}
		else
			actor.mirrored=!actor.mirrored;
    }
    
    public static boolean collidesWith( Actor actor1, Actor actor2 )
    {
    	// Actor.update keeps a frame's width in cellHeight and its height in cellWidth.
    	int w1=actor1.sprite.cellHeight;
		int w2=actor2.sprite.cellHeight;
		// Horizontal distance in pixels scaled by 8/11, e.g. 22 px gives 176/11 = 16. It is
		// compared with a third of the summed widths.
		int dx=((actor1.posX - actor2.posX)>>7)<<3;
		dx/=11;
				
		// The vertical test runs only when the horizontal one passes. It scales pixels by 5/4 and
		// then 8/11, so 22 px gives 27 and then 19. With actor1 above, the result must be below
		// actor2's height field; otherwise below actor1's.
		if( abs(dx)<(w1+w2)/3 )
		{
			dx=(actor1.posY - actor2.posY)>>7;			
			dx=((dx*5)>>2)<<3;
			dx/=11;
			
			return dx<0 ? -dx<actor2.sprite.cellWidth : dx<actor1.sprite.cellWidth;
		}

		return false;
    }
    
    /**
     * In mode 3 the actor turns toward the player once, on a frame when flag 0x80 is set, and then
     * keeps patrolling. It returns -1, so the animation is left as it is.
     */
    public static int aiTurnToPlayer( Actor actor )
    {
		if( entityMode==3 )
        {
			if( (actor.flags&0x80)!=0 )
			{
				actor.mirrored=player.posX<actor.posX;
				actor.flags&=~0x80;
			}
			
			patrol(actor);
        }
		
		return -1;
    }

    /**
     * Steps tileX ahead and clears flag bit 2 once that column reaches either limit in
     * screenRect[4] or screenRect[5]. It returns -1.
     */
    public static int aiWalk( Actor actor )
    {
    	if( actor.mirrored ) 
			tileX--; 
		else 
			tileX++;

        if( tileX <= actor.screenRect[4] || tileX >= actor.screenRect[5] )
        	actor.flags &= ~2;
        
        return -1;
    }

    /**
     * In mode 2 a decision is taken once per setting of flag 0x80. The roll is 0 to 127. Below 64
     * the actor walks in a random direction with animation 3 (mirrored below 32). Above 110, which
     * is 17 of the 128 values, it faces the player with animation 7. Any other roll leaves the
     * animation.
     */
    public static int aiDecideAttack( Actor actor )
    {
    	int roll;
    	
    	if( entityMode==2 )
		{
			if( (actor.flags&0x80)!=0 )				
			{				
				roll=randomBits(127);
				actor.flags&=~0x80;
				
				if( roll<64 ) 
				{
					actor.mirrored = roll<32;
					patrol(actor);
					return 3;
				}
				
				if( roll>110 )
				{
					actor.mirrored = player.posX < actor.posX; 
					return 7;
				}
			}
		}
    	
    	return -1;
    }

    /**
     * Like aiDecideAttack but without the attack: half of the rolls start walking. In mode 3 the
     * actor patrols instead.
     */
    public static int aiDecideIdle( Actor actor )
    {
    	int roll;
    	
    	if( entityMode==2 )
		{
			if( (actor.flags&0x80)!=0 )
			{
				roll = randomBits(127);

				// The low bit picks the direction, and roll<64 starts walking half of the time.
				actor.mirrored=(roll&1)==0;
				actor.flags&=~0x80;

				if( roll<64 )
					return 3;
			}
		}		
		else
		if( entityMode==3 )
			patrol(actor);
    	
    	return -1;
    }
 
    /**
     * screenRect[3] acts as hit points, and each call takes one. At zero or below, the actor's
     * facing is set by which side of the player it is on and animation 11 plays; otherwise
     * deathAnimId plays.
     */
    public static void applyDamage( Actor actor, int deathAnimId )
    {
        if( --actor.screenRect[3]<=0 )
        {
            actor.mirrored = actor.posX>player.posX;
            actor.setAnim(11,true);
        }
        else
            actor.setAnim(deathAnimId,true);
    }
    
    /**
     * The player's entityMode as read at the start of updatePlayer. The other actors' updates read
     * it to learn the player's state this frame.
     */
    public static int previousMode;

    public static void loseLife()
    {
    	// A player whose mode was already 11, the animation set below, loses no further life.
    	if( previousMode==11 )
        	return;
 
    	lives--;
		// After 40 frames runLevel sees previousMode 11 and calls endLife.
		transitionTimer=40;
		player.setAnim(11,true);    	
        message="NEVER GIVE UP!!!";
        messageTimer=30;
    }
    
    public static void playerHit( Actor actor )
    {
		climbing=false;
		player.mirrored = (player.posX>actor.posX);
		
		// The last point of energy costs a life. Any other hit starts 32 frames of blinking,
		// during which group-1 contact deals no damage.
		if( --energy==0 )
		{
			loseLife();
		}
		else
		{
			hurtTimer=32;
			player.setAnim(9,false);
 		}
    }
    
    public static void endLife()
    {
		// With no lives left the game-over scene follows. Otherwise scene 5 is marked initialized,
		// so runFrame neither releases sprites nor resets objects, and resumeLevel restores the
		// level in place.
		if( lives==0 )
		{
			stage=-1;
			beginFadeIn(7);
		}
		else
		{
			beginFadeIn(5);
            sceneInitialized[5]=true;
		}
    }

    public static void drawBackground()
    {
        Sprite bgSprite=Sprite.pool[0];

        // Tiles the first sprite across the 128-pixel width, then draws backdrop layer 1 and then
        // layer 0. The layer index is also the frame drawn.
        for( int x=0; x<128; x+=bgSprite.width )
            bgSprite.drawAt( x, 0 );

        Sprite lvlSprite=Sprite.pool[1];
    
        for( int l=2; l-->0; )
        {
            short[][] offsets=backdropPositions[l];

            for( int i=0; i<offsets.length; i++ )
                lvlSprite.drawFlipped(l,offsets[i][0],offsets[i][1],false,0);
        }
    }
    
    public static void drawHud()
    {
        Sprite.pool[5].drawCell(0,1,1);

        TextRenderer.setText(" X ").append(lives);
        TextRenderer.drawText(16,18,0,0);

        TextRenderer.setText("");
        // One token is drawn per unit of energy, so 5 energy gives five symbols.
        for( int i=0; i<energy; i++ )
            TextRenderer.textBuffer.append("~06");

        TextRenderer.drawText(16,6,0,0);

        TextRenderer.setText("~27 ").append(coins);
        TextRenderer.drawText(4,124,0,2);

        TextRenderer.setText("");

        // The quest and bonus counters show only on levels that have such objects.
        if( questTarget>0 )
            TextRenderer.textBuffer.append("  ~45 ").append(questCollected).append("/").append(questTarget);
        if( bonusTotal>0 )
            TextRenderer.textBuffer.append("  ").append("~21 ").append(bonusCollected).append("/").append(bonusTotal);

        TextRenderer.drawText(124,124,0,3);
        
        if( messageTimer>0 )
        {
        	// messageTimer is counted down only here during play, so a level message lasts that
        	// many drawn frames.
        	messageTimer--;
        	TextRenderer.drawString(message,64,64,0,12);        	
        }

        // An open text is drawn last, over the HUD.
        if( textId>0 )
            drawInventory();
    }
    
    /**
     * Looks up the name, reads the text id stored offset entries after it in the script code, and
     * opens that text with value in register 0. A missing name or a zero entry shows nothing.
     */
    public static void showSpeech( String textName, int value, int offset )
    {
        int id=ScriptVm.findNameId(textName);
        if( id==0 )
            return;

        id=ScriptVm.code[id+offset];
        if( id==0 )
            return;

        ScriptVm.registers[0]=(short)value;

        startText(id); textColor=1;
    }

    public static void drawOverlay()
    {

    }
    
    /**
     * Draws a panel with the text box inside it. When the text closes, a selected pickup gets a
     * new PickSp object at its place, its bit 0 (the bit the fireball code treats as in use) is
     * cleared, and the grab is released.
     */
    public static void drawInventory()
    {
        int y = 8;

        fillOutlinedRect( 2, y, 124, 90, 0x000000, 0xFFFFFF );

    	updateTextBox(1,8+8,6);

        if( textId==0 )
        {
        	if( selectedPickup!=null )
        	{
        		GameObject.createObject("PickSp",selectedPickup.posX,selectedPickup.posY); 
        		selectedPickup.flags&=~1; selectedPickup=null; grabbedEntity=null;
        	}

        	drawOverlay();
        }
    }

    /**
     * Restores the level after a lost life without reloading it. Each object's runAt(0, actor) is
     * called. Group-4 objects with flag 0x80 get animation 2 again, and group-1 objects and types
     * 16 and 17 are reactivated and put back at their places from the level data. The player
     * restarts at spawnPoint with full energy and five coins, and lives are kept.
     */
    public static void resumeLevel()
    {
        for( int i=0; i<TileMap.objectCount; i++ )
        {
            Actor actor=GameObject.slots[i];
            actor.runAt(0,actor);

            int type=actor.flags>>>24;

            if( type>>3==4 && (actor.flags&0x80)!=0 )
                actor.setAnim(2,true);
            else
            if( type>>3==1 || type==16 || type==17 )
            {
                actor.flags|=1;
                actor.setAnim(1,true);

                // each object has three entries in the level data
                int offset=TileMap.dataOffset+i*3;
                TileMap.placeActor(actor,ScriptVm.code[offset+1],ScriptVm.code[offset+2]);
            }
        }

        setPosition(player,spawnPoint.posX,spawnPoint.posY);
        player.setAnim(2,true);
        player.mirrored=false;

        energy=5;
        coins=5;
        facing=1;
        climbing=false;
        grabbedEntity=null;

        snapCamera(player);
        // Switching to scene 4 with its flag already set skips initLevel.
        currentScene=4;
        sceneInitialized[4]=true;
        beginFadeOut(1);
    }

    /**
     * Loads the current stage's map by script. It counts the bonus objects (types 40 to 47) and
     * quest objects (type 19) for the HUD and the exit, and resets the per-level stats.
     */
    public static void initLevel()
    {
        sceneInitialized[4]=true;

        ScriptVm.runNamed(stage,"maps");
        ScriptVm.run("mapInit");

        questCollected=0;
        bonusCollected=0;
        energy=5;
        coins=5;
        facing=1;
        climbing=false;
        grabbedEntity=null;

        bonusTotal=GameObject.collectInRange(null,40,47);
        questTarget=GameObject.collectInRange(null,19,19);

        message="";
        messageTimer=0;

        // The map must hold exactly two type-1 objects: the first becomes the start point and the
        // second the player. Setting flags to 32 makes the start point's type byte 0, so
        // updateEntity skips it.
        if( GameObject.collectInRange(actorPair,1,1)==2 )
        {
            Actor start=actorPair[0];
            start.flags=32;

            player=actorPair[1];
            setPosition(player,start.posX,start.posY);
            spawnPoint=start;

            // Six fireballs are made up front and left inactive; updatePlayer reuses the first
            // free one on each throw.
            for( int i=0; i<6; i++ )
            {
                Actor f=GameObject.createObject("FireBall",0,0);
                f.flags&=~1;
                fireballs[i]=f;
            }

            activeFireballs=0;
        }

        snapCamera(player);
        beginFadeOut(1);

        transitionTimer=0;
        eventCounter=0;
    }

    public static void runLevel()
    {
        if( !sceneInitialized[4] )
            initLevel();

        drawBackground();
        GameObject.dispatchHandles();
        drawHud();

        // transitionTimer ends either a lost life (previousMode 11) or a cleared level. Clearing
        // stage 11 makes stage 12 and the ending follows. Before that the game is saved and scene
        // 4 is entered again, which reloads the level because the fade end clears its flag.
        if( transitionTimer>0 && --transitionTimer==0 )
        {
            if( previousMode==11 )
                endLife();
            else
            if( ++stage>=12 )
                beginFadeIn(8);
            else
            {
                saveGame();
                beginFadeIn(4);
            }
        }
    }

    public static void resetStats()
    {
        energy=5;
        lives=3;
        questCollected=0;
        coins=5;
        bonusCollected=0;
        stage=1;
    }
    
    public static void quit()
    {
        paused=true;
        ScriptVm.closeStream();
        shutdown();
    }
    
    public static int facing=0;
    public static int turnCounter=0;
    public static int tilt=0;
    public static int lives;
    public static int energy;
    public static int coins;
    public static int questCollected;
    public static int hurtTimer;
    public static int bonusCollected;
    public static int stage;
    public static int questTarget, bonusTotal;
    public static boolean jumpCharged=false;

    public static int transitionTimer;
    public static int eventCounter;
    public static int screenX, screenY;
    public static Actor grabbedEntity, selectedPickup;

    public static Actor player;
    public static Actor[] actorPair = new Actor[2];
    public static Actor[] fireballs = new Actor[6];
    public static Actor spawnPoint;

    public static int activeFireballs;
    
    /**
     * Header byte 0 marks a save; bytes 1 and 2 hold lives and stage.
     */
    public static void saveGame()
    {
    	headerBytes[0]=-4;
    	headerBytes[1]=(byte)lives;
    	headerBytes[2]=(byte)stage;
    	saveHeader();
    }
 
    /**
     * When the marker is found, returns true with the stage restored and lives set to 3. Otherwise
     * the fresh stats from resetStats stay.
     */
    public static boolean loadGame()
    {    	
		resetStats();
		loadHeader();

		if( headerBytes[0]==-4 )
		{ 
			lives=3;
			stage=headerBytes[2];
			return true;
        } 

        return false;
    }
    
	
    /**
     * Two backdrop layers of x, y pixel pairs, drawn by drawBackground.
     */
    public static final short[][][] backdropPositions=
    {
    	{ { 96, 16 }, { 0, 48 } },
    	{ { 16, 16 }, { 64, 32 }, { 112, 64 } }		
    };
            
    /**
     * Called once per frame for the player. It handles the debug keys, hurt blinking, world bounds
     * and collision, and the camera, then runs one of the free-camera, climbing, airborne or
     * ground handlers, each of which ends the call.
     */
    public static void updatePlayer( Actor actor )
    {
    	if( playerActive )
    	{
	    	// Bit 0x200 toggles the free camera. On leaving it, the position is stored so that
	    	// collision does not sweep back from where the player was before.
	    	if( (keyMask&0x200)!=0 )
	    	{ 
	    		keyMask=0;
	    		freeCamera=!freeCamera;
	 
	    		if( !freeCamera )
	    			storePosition(actor);
	    	}
    	
    		// Bit 0x80000 ends the level five frames later, as if it were cleared.
    		if( (keyMask&0x80000)!=0 )
    			transitionTimer=5;
    	}  	

        previousMode=entityMode;

        if( hurtTimer>0 )
        {
            // Bit 0x10 of the flags alternates with toggle while the timer runs and is left set
            // when it reaches zero.
            if( --hurtTimer==0 ||  toggle )
            	actor.flags|=0x10;
            else
            	actor.flags&=~0x10;
        }

        if( entityMode<=9 )
        {
	        // 1408 is 11 pixels (half a tile), so the player stays at least half a tile inside
	        // each side of the world.
	        if( actor.posX<1408 )
	            actor.posX=1408;
	        else
	        	actor.posX=Math.min(TileMap.worldWidth-1408,actor.posX); 
	
	        // Falling more than 64 pixels past the bottom of the world costs a life.
	        if( actor.posY>(TileMap.worldHeight+64*128) ) 
	        {
	        	actor.flags&=~2;
	            loseLife(); return;
	        }
	        
	        if( !freeCamera )
	        	updateTileCollision(actor);
        }

    	// The target puts the player 44, 88 or 132 pixels from the left for facing 0, 1 or 2
    	// (176*32 units is 44 pixels). Vertically it is 88 pixels minus tilt/2, so tilt 64 gives
    	// 56 pixels.
    	screenX=actor.posX-(176*(32+facing*32));
        screenY=actor.posY-((176-tilt)<<6);
    	
    	// Each frame the camera closes a quarter of the gap horizontally and half of it
    	// vertically; a 4096-unit gap in x shrinks by 1024.
    	TileMap.cameraX+=(screenX-TileMap.cameraX)>>2;
    	TileMap.cameraY+=(screenY-TileMap.cameraY)>>1;
    	
        TileMap.clampCamera();
        
    	if( freeCamera )
    	{
    		// The free camera moves the player 1024 units (8 pixels) a frame with no collision.
    		if( (keyMask&1)!=0 )
    			player.posX-=1024;
    		else
    		if( (keyMask&2)!=0 )
    			player.posX+=1024;
    		
    		if( (keyMask&4)!=0 )
    			player.posY-=1024;
    		else
    		if( (keyMask&8)!=0 )
    			player.posY+=1024;
    		
    		player.setAnim(2,false);    		
    		return;
    	}
    	
        // Modes 11 and up take no input.
        if( entityMode>=11 )
            return;
        
    	
    	// A throw launches when the mode is 7 or 8 and waitTicks is exactly 4; the decrement makes
    	// it fire once. The first free fireball of the six is placed 704 units (5.5 pixels) above
    	// the player, marked in use with bit 0, has its 0x40 and 0x80 bits cleared, and faces the
    	// player's way.
    	if( (entityMode==7 || entityMode==8) && actor.waitTicks==4 )
        {
            actor.waitTicks--;

            for( int i=0; i<6; i++ )
            {
                Actor f=fireballs[i];

                if( (f.flags&1)!=0 ) continue;

                setPosition(f,player.posX,player.posY-704);
                f.flags |= 1; f.flags&=~0xC0;
                f.mirrored = player.mirrored;

                f.setAnim(2,true);
                activeFireballs++;
                break;
            }
        }
    	

        if( climbing )
        {
            // During a climb, pressing down on a flag-2 or flag-4 contact or up on a flag-3
            // contact leaves the climb and snaps to the top of row tileY.
            if( (contactType==2 || contactType==4) && (keyMask&8)!=0 ||
                contactType==3 && (keyMask&4)!=0 )
            {
                actor.posY=(tileY*22) << 7;
                actor.setAnim(2,true);
                climbing=false; facing=1;
        		return;
            }

            // Any of the 0x5410 bits jumps off. Without a 0x4010 bit the jump is charged and
            // sideways, mirrored when bit 0x400 is set or facing is 2. With one, it is not
            // charged.
            if( (keyMask&0x5410)!=0 )
            {
                if( (keyMask&0x4010)==0 )
                {
                    actor.mirrored=(keyMask&0x400)!=0 || facing==2;
                    jumpCharged=true;
                }
                else
                    jumpCharged=false;

        		keyMask&=~0x5410;
               	actor.setAnim(4,true);
                climbing=false;
        		return;
            }
        }

        // climbing
        if( climbing || tileType==1 && (keyMask&4)!=0 ||
        			   contactType==3 && (keyMask&8)!=0 )
        {
			// Climbing starts on a flag-1 tile with bit 4, or on a flag-3 contact with bit 8. The
			// player is centred in its column at tileX*22 plus 11 pixels, and accelY is zeroed
			// while climbing.
			actor.setAnim(6,false);
			
			actor.posX=(tileX*22) << 7;
			actor.posX+=1408;
            actor.accelY=0;

			if( (keyMask&1)!=0 )
				facing=2;
			else
			if( (keyMask&2)!=0 )
				facing=0;
			
            // Bit 4 climbs at -704 unless tileType is 4, and bit 8 descends at 704. Flags 0x06 are
            // set only while moving.
            if( (keyMask&4)!=0 )
            {
            	if( tileType==4 )
            		actor.speedY=0;
            	else
            		actor.speedY=-704;

                actor.flags|=0x06;
            }
            else
			if( (keyMask&8)!=0 )
            {
				actor.speedY=704; actor.flags|=0x06;
            }
            else
            {
            	actor.flags&=~0x06;
				actor.speedY=0;
            }
			
            climbing=true;
    		return;
        }


        // In the air, falling speed is capped at 1536 and mode 9 keeps its motion. Otherwise
        // horizontal speed is 660, and without a direction key it is kept only after a charged
        // jump. Direction keys only turn the player.
        if( !onGround )
        {
        	actor.speedY=Math.min(actor.speedY,1536);
        	
        	if( entityMode==9 )
        		return;

        	actor.speedX=660;
        	
        	if( entityMode!=4 && entityMode!=8 )
            	actor.setAnim(5,false);

            // In mode 4, a bit of 0x50000 spends a coin in mid-air and shows frame 8.
            if( entityMode==4 && coins>0 && (keyMask&0x50000)!=0 )
            {
                keyMask&=~0x50000; coins--;
                actor.setFrame(8);

                if( !jumpCharged )
                	actor.speedX=0;
            }
            else
            if( (keyMask&1)!=0 )
            {
                actor.mirrored=true;
            }
            else
            if( (keyMask&2)!=0 )
            {
                actor.mirrored=false;
            }
            else
        	{
            	if( !jumpCharged )
            		actor.speedX=0;
        	}
        	
           	return;
        }


        // On the ground, mode 5, or modes 4, 8 or 9 while still moving down, end in walking: mode
        // 3 at speed 640, with facing set from mirrored.
        if( entityMode==5 || (entityMode==4 || entityMode==9 ||
        	entityMode==8) && actor.speedY>0 )
        {
        	keyMask&=~0x5410;
            actor.setAnim(3,true);
            // Setting entityMode to 3 lets the ground block below run in this same frame.
            entityMode=3;
            actor.speedX=640;
            facing = actor.mirrored ? 2 : 0;
            jumpCharged=false;
        }

        if( entityMode<=3 )
        {
        	actor.speedX=Math.min(640,actor.speedX); 

            // Jump keys stop the player and start animation 4. jumpCharged and the side come from
            // the same bits as the jump off a climb, except that facing is not consulted.
            if( (keyMask&0x5410)!=0 )
            {
                actor.speedX=0;
        		
        		if( (keyMask&0x4010)==0 )
                {
                    jumpCharged = true;
                    actor.mirrored=(keyMask&0x400)!=0;
                }

        		keyMask&=~0x5410;
                actor.setAnim(4,false);
            }
            else
            if( coins>0 && (keyMask&0x50000)!=0 )
            {
                // A bit of 0x50000 with coins left spends one and starts animation 7.
                actor.speedX=0;
            	
                keyMask&=~0x50000; coins--;
            	actor.setAnim(7,true);               
            }
            else
            if( (keyMask&1)!=0 )
            {
                // On the first frame toward the other side, facing is set to 1 and turnCounter to
                // 2. Holding on counts it 1, 0 and then below zero, so the camera lead switches to
                // that side on the fourth frame and stays there.
                if( !actor.mirrored )
                {
                    turnCounter=2;
                    facing = 1;
                }
                else
                if( --turnCounter<0 )
                {
                    turnCounter=0;
                    facing = 2;
                }

                actor.mirrored=true;
                // The first walking frame after standing still (mode 2) starts from zero speed.
                if( previousMode==2 )
                	actor.speedX=0;
                actor.setAnim(3,false);
            }
            else
            if( (keyMask&2)!=0 )
            {
                if( actor.mirrored )
                {
                    facing = 1;
                    turnCounter=2;
                }
                else
                if( --turnCounter<0 )
                {
                    turnCounter=0;
                    facing = 0;
                }

                actor.mirrored=false;
                if( previousMode==2 )
                	actor.speedX=0;
                actor.setAnim(3,false);
            }
            else
            {
                if( (keyMask&8)!=0 )
                {
                    // While standing, bits 8 and 4 tilt the camera by 11 a frame within -64 to 64.
                    // With neither, tilt halves toward zero (64, 32, 16); being an arithmetic
                    // shift, a negative tilt stops at -1.
                    tilt=Math.min(tilt+11,64);
                }
                else
                if( (keyMask&4)!=0 )
                {
                    tilt=Math.max(tilt-11,-64);
                }
                else
                    tilt>>=1;

                actor.speedX=0;
                actor.setAnim(2,false);
            }
        }
	}
    
    /**
     * Called once per actor. It applies the shake counter, then dispatches by type: the player,
     * traps, group-1 enemies, groups 2, 3 and 5 taken when the player is within 11 pixels, and the
     * other groups from 4 up on contact or position.
     */
    public static void updateEntity( Actor actor )
    {
        // the top byte of the flags holds the entity type, eight types to a group
        entityType=actor.flags>>>24;
        if( entityType==0 )
        	return;

        entityGroup=entityType>>>3;
        entityMode=(actor.flags>>>8)&0xFF;
	    
	    if( actor.screenRect!=null && actor.screenRect[2]>0 )
	    {
	        // screenRect[2] counts down shake frames, moving the actor 3 pixels one way or the
	        // other each frame, chosen by toggle.
	        --actor.screenRect[2]; 
	        actor.posX+=toggle ? -3*128 : 3*128;
	    }
	    
	    if( entityType==1 )
	    {
	    	// While a text box or level transition runs, the player is updated with no keys held.
	    	// keyMask is then restored, so drawHud, which runs after GameObject.dispatchHandles,
	    	// still hands it to the text box.
	    	if( textId>0 || transitionTimer>0 )
	    	{
	    		int heldKeys=keyMask;
	    		keyMask=0;
	    		
	    		updatePlayer(actor);
	    		
	    		keyMask=heldKeys;
	    	}
	    	else
	    	updatePlayer(actor);
	    	
	    	return;
	    }

	    if( entityType==2 )
	    {
	    	updateTrap(actor); return;
	    }    

	    
	    if( entityGroup==1 )
	    {
	        if( entityMode>=9 )
	            return;

	        // Landing on an enemy from above in mode 4 while falling bounces the player and
	        // damages the enemy, unless the enemy has flag 8. Any other contact hurts the player
	        // unless the player is already blinking or reading text.
	        if( previousMode<9 && collidesWith(player,actor) )
	        {
	            if( player.posY<actor.posY && previousMode==4 && player.speedY>0 &&
	                    (actor.flags & 8)==0 )
	            {
	                player.setAnim(4,true);
	                applyDamage(actor,10);
	                return;
	            }
	            else
	            if( hurtTimer==0 && textId==0 )
	                playerHit(actor);
	        }



	        // Only as many in-use fireballs are checked as activeFireballs counts. The first
	        // touching one is turned back if the enemy has flag 0x40; otherwise it is spent on
	        // damage. If none is found in use, the count is reset to 0.
	        int remaining=activeFireballs;

	        if( remaining>0 )
	        {
	            boolean allInactive = true; Actor f;


	            for( int i=0; i<6 && remaining>0; i++ )
	            {
	                f=fireballs[i];

	                if( (f.flags&1)==0 )
	                    continue;

	                if( collidesWith(f,actor) )
	                {
	                    if( (actor.flags & 0x40)!=0 )
	                    {
	                        f.mirrored = !f.mirrored; f.flags |= 0x40;
	                    }
	                    else
	                    {
	                        f.flags &= ~1;
	                        applyDamage(actor,9);
	                    }

	                    return;
	                }

	                allInactive=false;
	                --remaining;
	            }

	            if( allInactive )
	            	activeFireballs=0;
	        }


	        int nextAnim = -1;

	        // tileX and tileY are set here for the AI helpers, which move tileX through patrol.
	        tileX=(actor.posX>>7)/22;
	        tileY=(actor.posY>>7)/22;

	        switch( entityType )
	        {
	            case 8:
	            	nextAnim=aiTurnToPlayer(actor);
	            	break;

	            case 9:
	            	nextAnim=aiWalk(actor);
	            	break;

	            case 10:
	            	nextAnim=aiDecideIdle(actor);
	            	break;

	            case 11:
	            	nextAnim=aiDecideAttack(actor);
	            	break;
	        }

	        if( nextAnim>=0 )
	        	actor.setAnim(nextAnim,true);
	        
	        return;
	    }

	    // Groups 2, 3 and 5 skip to the pickup block at the end. Group 0 (types 3 to 7) does
	    // nothing here.
	    if( entityGroup!=2 && entityGroup!=3 && entityGroup!=5 )
	    {
		    if( entityGroup>=4 )
		    {
		        if (entityGroup != 6 && entityGroup != 7)
		        {
		            // Group 4 and groups 8 and up act when the player is at the same y and within
		            // 11 pixels. A bit-4 press enters an object with flag 0x80 through animation
		            // 12, or else shows KEY NOT FOUND!. With previousMode 12 and the player's flag
		            // 0x80 set, the player moves to the other object of the same type, provided
		            // exactly two exist.
		            if( player.posY==actor.posY && abs(player.posX - actor.posX) < 11*128 )
		            {
		                if( previousMode < 6 && (keyMask & 4)!=0 )
		                {
		                	keyMask=0;
		                    if( (actor.flags&0x80)!=0 )
		                    {
		                        player.setAnim(12,true);
		                        facing=1;
		                    }
		                    else
		                    {
		                    	message="KEY NOT FOUND!";
		                    	messageTimer=15;
		                    }
		                }
		                else
		                if( previousMode==12 && (player.flags&0x80)!=0 )
		                {
		                    player.flags&=~0x80;
		                    if( GameObject.collectInRange(actorPair,entityType,entityType)==2 )
		                    {
		                        Actor k=actorPair[0];

		                        if( k==actor )
		                            k=actorPair[1];

		                        setPosition(player,k.posX,k.posY);
		                    }
		                }
		            }
		        }
		        else if( collidesWith(player,actor) )
		        {
		            // Group 6 opens text entry entityType-48 of the stage's exclam name. Group 7
		            // does the same (offsets 8 to 15) once per grab; when the player moves off it,
		            // it turns toward the player and releases the grab.
		            if( entityGroup == 6 )
		            {
		                showSpeech("exclam"+stage,0,entityType-48);
		                textStyle=2;
		                
		                actor.setAnim(2,true);
		            }
		            else
		            {
		                if( grabbedEntity==null )
		                {
		                    grabbedEntity=selectedPickup=actor;
		                    showSpeech("exclam"+stage,0,entityType-48);
		                }
		            }
		        }
		        else
		        if( entityGroup == 7 )
		        {
		            actor.mirrored=actor.posX<player.posX;
		            if( grabbedEntity == actor ) grabbedEntity = null;
		        }
		    }

	        return;
	    }

        // Groups 2, 3 and 5 act while the player is within 11 pixels on both axes.
        if( abs(player.posY-actor.posY)<11*128 &&
            abs(player.posX-actor.posX)<11*128 )
        {
		    if( entityGroup==3 )
		    {
	            // A group-3 object unlocks the two objects of type 32 plus its own offset in group
	            // 3; for example, type 25 unlocks the type-33 pair by setting their flag 0x80. If
	            // there are not exactly two, nothing happens.
	            if( GameObject.collectInRange(actorPair,32 + entityType - 24,32+entityType-24)==2 )
	            {
	                for( int i=2; i-->0;  )
	                {
	                    Actor k=actorPair[i];
	                    k.setAnim(2,true);
	                    k.flags |= 0x80;
	                }

	                actor.setAnim(2,true);
	                message="KEY!";
	                messageTimer=15;
	                return;
	            }
		    }
		    else
		    if( entityGroup == 5 )
		    {
	        	bonusCollected++;

	            // Group 5 counts a bonus and opens text entry entityType-40 of bilye_texts with
	            // register 0 set to 1.
	            showSpeech("bilye_texts",1,entityType-40);
	            actor.setAnim(2,true);
		    }
		    else
		    {
		        // Type 16 adds a coin up to 25, type 17 adds energy up to 5, 18 refills energy, 19
		        // counts a quest item, 21 adds a life up to 5, and 22 becomes the respawn point.
		        // Type 20 only gets the shared animation.
		        switch( entityType )
		        {
		        case 16:
		            if( coins<25 ) coins++;
			        break;	
			            
			    case 17:
			        if( energy<5 ) energy++;
			        break;
			        
			    case 18:
			        energy=5;
			        message="FULL ENERGY!";
			        messageTimer=15;
			        break;
			        
			    case 19:
			    	questCollected++;
			    	break;
			    	
			    case 21:
			    	message="LIFE UP!";
			    	messageTimer=15;
			        if( lives<5 ) lives++;
			        break;
			        
			    case 22:
			    	spawnPoint=actor;
			    	break;
			    	
			    case 23:
			    	// Type 23 finishes the level only when all quest and bonus items are
			    	// collected, no transition is running and previousMode is below 4. It returns
			    	// before the shared animation 2, so it never gets it.
			    	if( (questCollected==questTarget) && (bonusCollected==bonusTotal) )
			    	{
						if( transitionTimer==0 && previousMode<4 )
						{
							transitionTimer=40;
							message="LEVEL CLEAR!";
							messageTimer=40;
							player.setAnim(13,true);
						}
			    	}
					else
					{
						message="COLLECT ALL QUEST ITEMS!";
						messageTimer=15;
					}
			    	return;
		        }

	            actor.setAnim(2,true);
		    }
        }
    }

    /**
     * A trap reverses on its first wall only, marked by flag 0x40. Its first landing sets 0x80 and
     * throws it up at -1280; the second clears 0x80, 0x40 and bit 0.
     */
    public static void updateTrap( Actor spike )
    {
    	tileX=(spike.posX>>7)/22;
		tileY=(spike.posY>>7)/22;
    	
		if( (spike.flags&0x40)==0 && moveHorizontal(spike) )
		{
			spike.flags|=0x40;
			spike.mirrored=!spike.mirrored;
		}
		
		if( moveVertical(spike) )
		{
			if( (spike.flags&0x80)!=0 )
				spike.flags&=~(0x80|0x40|0x01);
			else
			{
				spike.flags|=0x80; spike.speedY=-1280;
			}	
		}
    }		
	
	/**
	 * Negating Integer.MIN_VALUE overflows, so that input comes back unchanged and negative.
	 */
	public static int abs( int value )
	{
		return value<0 ? -value : value;
	}
	
	public static int signum( int value )
	{
		return value>0 ? +1 : (value==0?0:-1);
	}

    /**
     * Returns the floor of the base-2 logarithm; 40 gives 5, and 1 or less gives 0.
     */
    public static int log2( int i)
    {
    	int n=0;
    	while( i>1 )
    		{ i >>= 1; n++; }
    	return n;
    }
    
    public static Random random=new Random(System.currentTimeMillis());

    /**
     * Math.abs leaves Integer.MIN_VALUE negative, but its low bits are zero, so a non-negative
     * mask still gives a result from 0 to mask, such as 0 to 127.
     */
    public static int randomBits( int mask ) 
    {
        return Math.abs(random.nextInt()) & mask;
    }
}
