import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame
{
    public static int currentState;
    private static boolean dirty2, isSaving; private static int lastState = -1, bottomMessageId = -1;
    private static boolean dirty = false;
    private static int mNextPhase, lastOption, loadCounter, fadeLimit;
    private static boolean finished;
    private static int flags[], cursorIndexMap[];
    public static int activeItems[];
    static byte[][] PALETTE_DATA; 
    public static boolean isActive; 
    private static boolean allLoaded, bothLoaded;
    static int stage;
    static byte scriptBytes[]; public static byte[][] enemyBehaviors = {
        {1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20},
        {1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20},
        new byte[0],
        {1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20},
        {1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
        {1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20},
        {1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20},
        new byte[0],
        {1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20},
        {1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20}
    };
    private static byte[][] itemTable = {
        {12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5},
        {12, 6, 6}, {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11},
        {12, 12, 12}, {12, 13, 13}, {12, 14, 14}, {12, 15, 15}, {12, 16, 16},
        {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20}, {32, 1, 21}
    };
    static SoundPlayer audioPlayer; static boolean nightmare;
    public static Level activeEvent;
    public static boolean showPapers;
    public static byte[][][] animFrames; public static short[] animIds;
    private static int bulletX[]; public static int levelState;
    static int gravityOn, trapIndex;
    public static int phase;
    private static boolean animating, cheatOnMem; private static int[][] layoutMap; private static int layerIndex;
    public static boolean achievementsOn;
    public static int flagBits;
    public static Layer[] sprites;
    private static Layer[] menuWidgets;
    private static boolean exitRequested;
    private static Image backgroundImage;

    /**
     * idS is the bottom-right message and idT the bottom-left one. -1 hides a message, -2 shows an
     * icon instead of text, and -3 shows a second icon, bottom side only.
     */
    private static void setMessages(int idS, int idT, boolean dirt)
    {
        lastState = idT;
        bottomMessageId = idS;
        GameScreen.dirty = dirt;

    }

    private static void drawMessages()
    {
        // Text messages are skipped entirely until sprites[1] exists. The icon panels also draw
        // with sprites[7].
        if( sprites != null && sprites[1] != null )
        {
            sprites[1].setPalette( 0 );
            if( lastState != -1 )
            {
                if( lastState == -2 )
                {
                    drawPanel( 0, 202, 50, 18, 0xff000000, 0, 8 );
                    sprites[ 7 ].drawFrame( graphics, 105, 0, 2, 208, 0 );
                }
                else
                {
                    sprites[ 1 ].drawString( graphics, getString( lastState ), 3, screenHeight - 3, 36 );
                }
            }
            if( bottomMessageId != -1 )
            {
                if( bottomMessageId == -3 )
                {
                    drawPanel( 126, 202, 50, 18, 0xff000000, 0, 4 );
                    sprites[ 7 ].drawFrame( graphics, 136, 0, 151, 205, 0 );
                }
                else if( bottomMessageId == -2 )
                {
                    drawPanel( 126, 202, 50, 18, 0xff000000, 0, 4 );
                    sprites[ 7 ].drawFrame( graphics, 106, 0, 149, 208, 0 );
                }
                else
                {
                    sprites[ 1 ].setPalette( 5 );
                    sprites[ 1 ].drawString( graphics, getString( bottomMessageId ), screenWidth - 3, screenHeight - 3, 40 );
                }
            }
        }
        // activeEvent is dereferenced here, so it must be set whenever showPapers is on in state
        // 10.
        if( showPapers && currentState == 10 && activeEvent.visible && Effect.overlay != null &&
            !canRetry() )
        {
            sprites[ 1 ].setPalette( 5 );
            sprites[ 1 ].drawString( graphics, getString( 5 ), 172, 216, 40 );
        }
    }


    /**
     * Runs one loading step per call, chosen by mNextPhase and loadCounter. The counter then
     * advances until it reaches fadeLimit, after which finished is set and the counter stays put.
     * A failing step is swallowed and still counts as done.
     */
    private static void runStep()
    {
        try {
            if( mNextPhase == 0 )
            {
                // Step 10 opens pack 5 and loads block 0. Steps 11 to 66 load blocks 1 to 56, and
                // step 67 closes the pack. That fills all 57 slots of PALETTE_DATA.
                if( loadCounter >= 10 && loadCounter <= 67 )
                {
                    if( loadCounter == 10 )
                    {
                        openPack( "/" + ( 5 ) );
                        PALETTE_DATA = new byte[ 57 ][];
                        
                        for(int i=0;i<57;i++)PALETTE_DATA[i]=null;
                        GameScreen.ensureBlock( 0 );

                    }
                    else if( loadCounter == 67 )
                    {
                        closePack();
                    }
                    else
                    {
                        GameScreen.ensureBlock( loadCounter - 10 );
                    }
                }
                // Step 69 opens the sound pack and loads sound 0. Steps 70 to 116 load sounds 1 to
                // 47, which matches the 48 slots allocated. Step 117 does nothing.
                if( loadCounter >= 69 && loadCounter <= 117 )
                {
                    if( loadCounter == 69 )
                    {
                        openSoundPack( "/" + ( 0 ) );
                        SoundPlayer.allocate( 48 );
                        SoundPlayer.setVolume( 100 );
                        requestLoad( 0 );
                        GameScreen.ensureLoaded( 0 );
                    }
                    else if( loadCounter != 117 )
                    {
                        requestLoad( loadCounter - 69 );
                        GameScreen.ensureLoaded( loadCounter - 69 );
                    }
                }
                else
                {
                    switch( loadCounter )
                    {
                    case 0:
                        exitRequested = true;
                        break;
                    case 1:
                        SaveState.loadSettings( true );
                        SaveState.loadProgress( true );
                        // optionFlag is forced to exactly 0 or 1 so it always agrees with
                        // achievementsOn.
                        if( SaveState.optionFlag != 1 && !isActive )
                        {
                            achievementsOn = false;
                            SaveState.optionFlag = 0;
                        }
                        else
                        {
                            achievementsOn = true;
                            SaveState.optionFlag = 1;
                        }
                        break;
                    case 2:
                        String path;
                        openPack( path = "/" + ( 1 ) );
                        lookupTable = (int[]) readObject( 1 );
                        indexTable = (int[]) readObject( 0 );

                        closePack();
                        break;
                    case 3:
                        loadStrings( "/EN", 0 );
                        break;
                    case 4:
                        openPack( "/" + ( 4 ) );
                        layerIndex = parseIndex( "/" + 4 );
                        break;
                    case 5:
                        buildLayer( 5 );
                        break;
                    case 6:
                        buildLayer( 7 );
                        break;
                    case 7:
                        buildLayer( 22 );
                        buildLayer( 19 );
                        break;
                    case 8:
                        buildLayer( 55 );
                        buildLayer( 61 );
                        break;
                    case 9:
                        buildLayer( 6 );

                        closePack();
                        break;
                    case 118:
                        openPack( "/" + ( 11 ) );
                        int ind = 0;
                        byte data[];
                        backgroundImage = Image.createImage( data = readData( ind ), 0, data.length );

                        closePack();
                        ImageDrawer.init( GloftTASM.instance, canvas, screenWidth, screenHeight );
                        break;
                    case 119:
                        lastOption = 4;
                        // setState(4) runs only when exitRequested is false at this step. Both
                        // paths mark loading as complete.
                        if( exitRequested )
                        {
                            allLoaded = true;
                            bothLoaded = true;
                            break;
                        }
                        bothLoaded = allLoaded = true;
                        setState( 4 );
                        break;
                    
                    }
                }
            }
            else if( mNextPhase == 1 )
            {
                // Runs on every step of this phase. Effect data is kept only for stages 2 and 7.
                if( stage != 2 && stage != 7 )
                {
                    Effect.frameData = null;
                    Effect.imageData = null;
                }

                // Step 9 opens pack 4 and builds layer 0. Steps 10 to 70 build layers 1 to 61, and
                // step 71 closes the pack.
                if( loadCounter >= 9 && loadCounter <= 71 )
                {
                    if( loadCounter == 9 )
                    {
                        openPack( "/" + ( 4 ) );
                        layerIndex = parseIndex( "/" + 4 );
                        buildLayer( 0 );
                    }
                    else if( loadCounter == 71 )
                    {
                        closePack();
                    }
                    else
                    {
                        // sprites[3] is released before every layer build in this range.
                        if( sprites[ 3 ] != null )
                        {
                            sprites[ 3 ].free();
                            sprites[ 3 ] = null;
                        }
                        buildLayer( loadCounter - 9 );
                    }
                }
                else
                {
                    switch( loadCounter )
                    {
                    

                    case 0:
                         GameScreen.resetSession();
                        

                        
                        // Only sprites whose option is enabled survive into the new stage.
                        for( int t = 0; t <  62; t++ )
                        {
                            if( !isEnabledOption( t ) && sprites[ t ] != null )
                            {
                                 sprites[ t ].free();
                                sprites[ t ] = null;
                            }

                            
                        }

                        // Bit 1 of flagBits is cleared for every stage after the first.
                        if( stage > 0 )
                        {
                            flagBits &= ~( 1 << 1 );
                        }
                        break;
                    case 1:
                        loadStrings( "/EN", 0 + stage + 1 );
                        break;
                    case 2:
                        if( isModeOne( stage ) )
                        {
                            // Mode-one stages go straight from here to case 6, because the
                            // increment at the end of runStep turns 5 into 6. That skips the menu
                            // widgets and sound layers built in cases 3 to 5.
                            loadCounter = 5;
                            break;
                        }
                        else if( menuWidgets == null )
                        {
                            menuWidgets = new Layer[ 3 ];
                        }
                        openPack( "/" + ( 9 ) );
                        layerIndex = parseIndex( "/" + 9 );
                        // The stage row starts with a widget slot and sprite id at 0 and 1. A
                        // second pair sits at 4 and 5, and from 8 onward there are four-byte
                        // records whose first two bytes are slot and sprite id.
                        menuWidgets[ enemyBehaviors[ stage ][ 0 ] ] = createWidgetSimple(
                                                                                           enemyBehaviors[ stage ][ 1 ],
                                                                       1, true, true );
                                                                       break;
                                                                       case 3:
                                                                        // A camera-bounded stage builds palette 1 only (slot
                                                                        // mask 2) and selects it.
                                                                        if( isCameraBounded() )
                                                                        {
                                                                        menuWidgets[ enemyBehaviors[ stage ][ 4 ] ] = createWidgetSimple(
                                                                       enemyBehaviors[ stage ][ 5 ], 2, true, true );
                                                                       menuWidgets[ enemyBehaviors[ stage ][ 4 ] ].setPalette( 1 );
                                                                       }
                                                                        else
                                                                        {
                                                                        menuWidgets[ enemyBehaviors[ stage ][ 4 ] ] = createWidgetSimple(
                                                                       enemyBehaviors[ stage ][ 5 ], 1, true, true );
                                                                        }
                                                                        break;
                                                                        case 4:
                                                                        for( int g = 8; g < enemyBehaviors[ stage ].length; g += 4 )
                                                                        {
                                                                        byte widgetSlot = enemyBehaviors[ stage ][ g ];
                                                                        if( isCameraBounded() )
                                                                        {
                                                                        menuWidgets[ widgetSlot ] = createWidgetSimple(
                                                                                                                                                       enemyBehaviors[ stage ][ g + 1 ],
                                                                       2, true, true );
                                                                       menuWidgets[ widgetSlot ].setPalette( 1 );
                                                                       }
                                                                        else if( enemyBehaviors[ stage ][ g + 1 ] == 8 )
                                                                        {
                                                                        menuWidgets[ widgetSlot ] = createWidgetSimple(
                                                                                                                                          enemyBehaviors[ stage ][ g + 1 ],
                                                                       1, false, false );
                                                                       // black entries of the first palette become transparent
                                                                       for( int j = 0; j < menuWidgets[ widgetSlot ].palettes[ 0 ][ 0 ].length; j++ )
                                                                        {
                                                                        // Only RGB is compared, so black entries match
                                                                        // whatever their alpha is.
                                                                        if( ( menuWidgets[ widgetSlot ].palettes[ 0 ][ 0 ][ j ] & 0xffffff ) == 0 )
                                                                        {
                                                                        menuWidgets[ widgetSlot ].palettes[ 0 ][ 0 ][ j ] =  0x80000000;
                                                                        }
                                                                        }
                                                                        }
                                                                        else
                                                                        {
                                                                        menuWidgets[ widgetSlot ] = createWidgetSimple(
                                                                                                                                                       enemyBehaviors[ stage ][ g + 1 ],
                                                                       1, true, true );
                                                                       }
                                                                       }
                                                                        closePack();
                                                                        break;
                                                                        case 5:
                                                                       
                                                                        openPack( "/" + ( 8 ) );
                                                                        SoundPlayer.setViewport( 176, 220, 16, 16 );
                        // Starting at 4, each four-byte record gives a widget slot at offset 0 and
                        // a data index at offset 2. The three buffers read are data index + 2, + 0
                        // and + 1, in that order.
                        for( int l =
                             4; l < enemyBehaviors[ stage ].length; l +=
                             4 )
                        {
                        // menuWidgets must already hold the slot filled by cases 2 to 4.
                        SoundPlayer.loadLayer( enemyBehaviors[ stage ][ l ], readData( enemyBehaviors[ stage ][ l + 2 ] + 2 ), readData(
                       enemyBehaviors[ stage ][ l + 2 ] ), readData( enemyBehaviors[ stage ][ l + 2 ] + 1 ), menuWidgets[ enemyBehaviors[ stage ][ l ] ], enemyBehaviors[ stage ][ 4 ], 16,
                       1, 2 );
                        }
                        closePack();
                        break;
                        case 6:
                        openPack( "/" + ( 6 ) );
                        // The script for the current stage is kept here for cases 8 and 74, so
                        // this step must run before them.
                        scriptBytes = readData( stage );
                        closePack();
                        break;
                        case 7:
                        openPack( "/" + ( 7 ) );
                        byte dat[] = readData( stage );
                        int k = 0;
                        short s1 = ( short ) dat[ k++ ];
                        animFrames = new byte[ s1 ][][];
                        animIds = new short[ s1 ];
                        int[] ptr2 = null;
                        // each entry is copied into its own buffer, followed by the
                        // offset of its command data as two little-endian bytes
                        for( int p = 0; p < s1; p++ )
                        {
                        animIds[ p ] = readShort( dat, k );
                        k += 2;
                        // The entry count is read as a signed byte, as are the animation count and
                        // each command count.
                        int nPtr = dat[ k++ ];
                        k += 2;
                        // Each animation id is 2 bytes, followed by 1 count byte and 2 skipped
                        // bytes.
                        animFrames[
                      p ] =
                  new byte[ nPtr ][];
                  ptr2 = new int[ nPtr ];
                  for( int u = 0; u < nPtr; u++ )
                  {
                  // Each entry is a kind byte, one unused byte, two extra bytes for kinds 2 and 3,
                  // a 16-bit block count, and then the blocks. Each block has 2 bytes, a command
                  // count and the commands with their operands.
                  int base = k;
                  byte kind = dat[ k++ ];
                  k++;
                  switch( kind )
                  {
                  case 2:
                  k += 2;
                  break;
                  case 3:
                  k += 2;
                  break;
                  default:
                  break;
                  }
                  short c = readShort( dat, k );
                  k += 2;
                  int bodyStart = k;
                  for( int j = 0;
                       j < c; j++ )
                  {
                  k += 2;
                  byte cmdCount = dat[ k++ ];
                  for( int op = 0; op < cmdCount; op++ )
                  {
                  int cmd = dat[ k++ ] & 0xFF;
                  // skip the operands of the command
                  if( cmd >= 100 )
                  {
                  k += opcodeLength( cmd );
                  }
                  else
                  {
        switch( cmd )
        {
        case 11:
        case 12:
        case 21:
        case 31:
        case 41:
        k += 2;
        k += 2;
        break;
        case 22:
        case 42:
        k += 3;
        break;
        case 23:
        case 24:
        case 43:
        case 44:
        k += 4;
        break;
        case 32:
        k += 2;
        break;
        case 34:
        case 35:
        case 36:
        // The plus binds tighter than the shift, so this skips ((cmd - 34) % 3 + 1) * 2 operand
        // bytes plus 2 more: cmd 34 skips 4, 35 skips 6 and 36 skips 8.
        k += ( ( cmd - 34 ) % 3 + 1 << 1 ) + 2;
        break;
        case 37:
        case 38:
        case 39:
        // Same size rule without the extra 2 bytes: cmd 37 skips 2, 38 skips 4 and 39 skips 6.
        k += ( cmd - 34 ) % 3 + 1 << 1;
        break;
        default:
        break;
        }
                  }
                  }
  }
                  int blC = k - base;
                  animFrames[ p ][
             u ] =
             new byte[ blC + 2 ];
             // This is the offset of the block list inside the copied entry. It is 6 when the kind
             // is 2 or 3, and 4 for any other kind.
             ptr2[ u ] = bodyStart - base;
             System.arraycopy( dat, base, animFrames[ p ][ u ], 0, blC );
             animFrames[ p ][
                  u ][
                  blC ] =
  ( byte ) ptr2[ u ];
             // The offset is appended low byte first in two bytes.
             animFrames[ p ][ u ][ blC + 1 ] = ( byte ) ( ptr2[ u ] >> 8 );
    }
                  }
        closePack();
        break;
        case 8:
        loadFlags( scriptBytes );
        break;
        case 72:
        openPack( "/" + 10 );
        // Each itemTable row holds a sprite index, an attach key and a data index. Rows whose
        // sprite is not loaded are skipped.
        for( int n3 = 0; n3 < itemTable.length; n3++ )
        if( sprites[ itemTable[ n3 ][ 0 ] ] != null )
        {
          sprites[ itemTable[ n3 ][ 0 ] ].attachData( itemTable[ n3 ][ 1 ], readData( itemTable[ n3 ][ 2 ] ) );
             }
        closePack();
        break;
        case 73:
        loadStageData();
        break;
        case 74:
        runScript( scriptBytes, 0 );
        break;
        case 75:
        layoutScreen( false );
        break;
          
                    }
                }
            }
            else if( mNextPhase == 2 )
            {
                // Phase 2 tears a stage down. It clears effects and the session, frees the menu
                // widgets and disabled sprites, then rebuilds sprite 3 and resets the cursor
                // entries.
                switch( loadCounter )
                {
                case 0:
                    Effect.clear();
                    GameScreen.resetSession();
                    Effect.frameData = null;
                    Effect.imageData = null;
                    break;
                case 1:
                    GameScreen.releaseMenu();
                     break;
                case 2:
                    for( int t = 0; t < 62; t++ )
                    {
                    if( !isEnabledOption( t ) )
                    {
                    if( sprites[ t ] != null )
                    {
                     sprites[ t ].free();
                    }
                    sprites[ t ] = null;
                    }
                    }
                    break;
                case 3:
                    String path;
                    openPack( path = "/" + ( 4 ) );
                    layerIndex = parseIndex( "/" + 4 );
                    sprites[ 3 ] =
                    createWidgetSimple( 3, 1, true, true );
                    closePack();
                    cursorIndexMap[ 0 ] = 0;
                    cursorIndexMap[ 2 ] = 0;
                    break;
                }
            }
        }
        catch( Exception e )
        {
        }
        // Once finished, further calls rerun the same step without advancing.
        if( !finished )
        {
            if( loadCounter >= fadeLimit )
            {
                finished = true;
                return;
            }
            loadCounter++;
        }
    }

    /**
     * Frees every menu widget and the three sound layers, matching the three menuWidgets slots.
     */
    private static void releaseMenu()
    {
        if( menuWidgets != null )
        {
            for( int i = 0; i < menuWidgets.length; i++ )
            {
                if( menuWidgets[ i ] != null )
                {
                    menuWidgets[ i ].free();
                    menuWidgets[ i ] = null;
                }
            }
        }
        for( int t = 0; t < 3; t++ )
        {
            SoundPlayer.freeLayer( t );
        }
        Effect.release();
    }

    
    
    private static Layer createWidget(int spriteID, int slot, boolean force, boolean b2, boolean b3)
    {
      return createWidgetFull( spriteID,  slot,  0,0,  true, true,  true);	 
    }
    
    private static Layer createWidgetSimple( int spriteID, int slot, boolean b2, boolean b3 )
    {
        return createWidgetFull( spriteID, slot, 0, 0,  b2, b3, false ); 
    }
    
    
    /**
     * slot is a bit mask of palettes to build images for. Bit n builds palette n, so mask 2 builds
     * only palette 1. Images are built only when force is true after any override.
     */
    private static Layer createWidgetFull( int spriteID, int slot, int xc, int yc, boolean force, boolean b2, boolean b3 )
    {
        int totalMask, triggerIdx;
       Layer spi = new Layer( ); 
       spi.load( readData( spriteID ), 0 );

         updateTriggers( triggerIdx = findTriggerIndex( layerIndex, spriteID, layoutMap ), spriteID );
        // Unless palette handling is skipped for this sprite, the caller's flags are replaced by
        // the global animating and cheatOnMem settings, and setMode is never applied.
        if( !shouldSkipPalette( spriteID ) )
        {
            force = animating;
            b2 = cheatOnMem;
            b3 = false;
        }
        if( b3 )
        {
            spi.setMode( true );
        }
        totalMask = spi.paletteCount;
        // Sprite 12 from pack 4 is limited to a single palette.
        if( layerIndex == parseIndex( "/4" ) && spriteID == 12 )
        {
            totalMask = 1;
        }
        // several palettes: build images for all of them
        if( totalMask > 1 && !shouldSkipPalette( spriteID ) )
        {
            slot = 0;
            for( int k4 = 0; k4 < totalMask; k4++ )
            {
                slot += ( 1 << k4 );
            }
        }
        for( int bitIdx = 0; ( slot >> bitIdx ) != 0; bitIdx++ )
        {
            if( ( ( ( slot >> bitIdx ) & 1 ) != 0 ) && force )
            {
                spi.buildImages( bitIdx, 0, -1, -1 );
            }
        }
        // Source data is dropped only after images were built and b2 asks for it.
        if( force && b2 )
        {
            spi.clearData();
        }
        return spi;
    }
    
    
}
