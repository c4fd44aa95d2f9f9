/*
 * Holds the global state and the staged loader for the game screen. runStep does one step per
 * call: loadPhase picks the sequence and loadCounter picks the step. Phase 0 boots the game:
 * settings, tables, strings, sprite packs, screen records, 48 sounds and the background image.
 * Phase 1 loads the stage named by stage, and phase 2 tears a stage down. A pack is often opened
 * in one step and closed several steps later, so steps must run in counter order. Sprites are
 * loaded through loadSpriteCore, and setMessages stores the bottom-line labels that drawMessages
 * paints.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame
{
    /**
     * drawMessages draws the extra string 5 only while this equals 10 (and its other conditions
     * hold).
     */
    public static int currentState;
    /**
     * Both soft key ids start at -1, which hides the message. They change only through
     * setMessages.
     */
    private static boolean stateChangePending, enterPending; private static int leftSoftKey = -1, rightSoftKey = -1;
    /**
     * Set from the third argument of setMessages.
     */
    private static boolean dirty = false;
    /**
     * loadPhase selects the sequence in runStep, loadCounter is the current step and loadStepCount
     * is the last step run. Boot step 119 sets targetState to 4.
     */
    private static int loadPhase, targetState, loadCounter, loadStepCount;
    /**
     * Set once loadCounter reaches loadStepCount. From then on runStep stops advancing the
     * counter.
     */
    private static boolean finished;
    /**
     * Phase 2 step 3 resets cursorIndexMap entries 0 and 2 to zero.
     */
    private static int flags[], cursorIndexMap[];
    public static int activeItems[];
    /**
     * Boot step 10 allocates 57 slots, and ensureBlock is then called for block 0 through block
     * 56.
     */
    static byte[][] screenRecords; 
    /**
     * At boot step 1, a true value forces achievementsOn on, whatever the saved option flag holds.
     */
    public static boolean isActive; 
    /**
     * Both are set to true only by boot step 119.
     */
    private static boolean effectsEnabled, musicEnabled;
    /**
     * Indexes the rows of stageLayers, selects the string bank (stage + 1) and the entries read
     * from packs 6 and 7. Stages 2 and 7 also keep the Effect frame and image data when a stage
     * loads.
     */
    static int stage;
    /**
     * Each 12-byte row is three groups of four bytes. In each group, byte 0 is a layerSprites slot
     * and byte 1 is a sprite id from pack 9. In groups 1 and 2, byte 2 is the base data index in
     * pack 8. For row 1, sprite 0 goes to slot 1, sprite 1 to slot 2 and sprite 2 to slot 0. Rows
     * 2 and 7 are empty.
     */
    static byte scriptBytes[]; public static byte[][] stageLayers = {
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
    /**
     * Phase 1 step 72 reads these rows. The data indices run from 0 to 21 in row order.
     */
    private static byte[][] spriteAttachments = {
        {12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5},
        {12, 6, 6}, {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11},
        {12, 12, 12}, {12, 13, 13}, {12, 14, 14}, {12, 15, 15}, {12, 16, 16},
        {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20}, {32, 1, 21}
    };
    static SoundPlayer audioPlayer; static boolean nightmare;
    /**
     * drawMessages reads its visible flag only after showPapers is true and currentState is 10.
     */
    public static Level activeEvent;
    public static boolean showPapers;
    /**
     * Phase 1 step 7 fills both arrays. scriptIds[s] is the id of script s. Each
     * scriptTracks[s][t] holds the raw track bytes followed by two bytes giving the offset of the
     * key list.
     */
    public static byte[][][] scriptTracks; public static short[] scriptIds;
    private static int bulletX[]; public static int levelState;
    static int keysJustPressed, trapIndex;
    public static int phase;
    /**
     * spriteBuildImages and spriteFreeData replace the caller's flags in loadSpriteCore, and
     * spriteLoadRules is passed to findTriggerIndex. currentPack is set from parseIndex each time
     * a sprite pack is opened.
     */
    private static boolean spriteBuildImages, spriteFreeData; private static int[][] spriteLoadRules; private static int currentPack;
    public static boolean achievementsOn;
    /**
     * Phase 1 step 0 clears bit 1 (value 2) when stage is above 0.
     */
    public static int flagBits;
    /**
     * The sprite table has 62 slots, which the release loops walk. Slot 1 draws text, slot 7 draws
     * the soft key icons, and slot 3 is rebuilt during stage load and stage unload.
     */
    public static Layer[] sprites;
    /**
     * Created with three slots, the first time a stage that is not mode one loads. Indexed by byte
     * 0 of each stageLayers group.
     */
    private static Layer[] layerSprites;
    /**
     * Set by boot step 0. Boot step 119 reads it to decide whether setState(4) runs.
     */
    private static boolean stepZeroDone;
    /**
     * Decoded at boot step 118 from entry 0 of pack 11.
     */
    private static Image backgroundImage;

    /**
     * rightId is the bottom-right message and leftId the bottom-left one. -1 hides a message, -2 shows an
     * icon instead of text, and -3 shows a second icon, bottom side only.
     */
    private static void setMessages(int rightId, int leftId, boolean dirt)
    {
        // These values are only stored here. drawMessages reads them when it paints.
        leftSoftKey = leftId;
        rightSoftKey = rightId;
        GameScreen.dirty = dirt;

    }

    /**
     * Paints the left soft key at the bottom-left and the right soft key at the bottom-right. It
     * then paints one more prompt when the papers overlay conditions hold.
     */
    private static void drawMessages()
    {
        // The soft keys are skipped entirely until sprite slot 1 has been loaded.
        if( sprites != null && sprites[1] != null )
        {
            // The left message is drawn with palette 0. The right text switches to palette 5, so
            // this reset keeps the left text from picking up the previous call's palette.
            sprites[1].setPalette( 0 );
            if( leftSoftKey != -1 )
            {
                if( leftSoftKey == -2 )
                {
                    // The icon replaces the text inside a fixed 50x18 panel whose top edge is at y
                    // 202.
                    drawPanel( 0, 202, 50, 18, 0xff000000, 0, 8 );
                    sprites[ 7 ].drawFrame( graphics, 105, 0, 2, 208, 0 );
                }
                else
                {
                    // Anchor 36 is MIDP Graphics BOTTOM|LEFT, so the text's bottom-left corner
                    // sits 3 pixels in from the screen's bottom-left corner.
                    sprites[ 1 ].drawString( graphics, getString( leftSoftKey ), 3, screenHeight - 3, 36 );
                }
            }
            if( rightSoftKey != -1 )
            {
                if( rightSoftKey == -3 )
                {
                    // Values -3 and -2 share the same right panel and differ only in the frame and
                    // its position.
                    drawPanel( 126, 202, 50, 18, 0xff000000, 0, 4 );
                    sprites[ 7 ].drawFrame( graphics, 136, 0, 151, 205, 0 );
                }
                else if( rightSoftKey == -2 )
                {
                    drawPanel( 126, 202, 50, 18, 0xff000000, 0, 4 );
                    sprites[ 7 ].drawFrame( graphics, 106, 0, 149, 208, 0 );
                }
                else
                {
                    sprites[ 1 ].setPalette( 5 );
                    // Anchor 40 is BOTTOM|RIGHT, which keeps the text 3 pixels in from the
                    // bottom-right corner whatever its width.
                    sprites[ 1 ].drawString( graphics, getString( rightSoftKey ), screenWidth - 3, screenHeight - 3, 40 );
                }
            }
        }
        // All five conditions must hold. Because of short-circuit evaluation, activeEvent is read
        // only once showPapers is true and the state is 10.
        if( showPapers && currentState == 10 && activeEvent.visible && Effect.overlay != null &&
            !canRetry() )
        {
            sprites[ 1 ].setPalette( 5 );
            // Uses fixed coordinates with a BOTTOM|RIGHT anchor rather than screenWidth and
            // screenHeight.
            sprites[ 1 ].drawString( graphics, getString( 5 ), 172, 216, 40 );
        }
    }


    /**
     * Runs one loading step per call, chosen by loadPhase and loadCounter. The counter then
     * advances until it reaches loadStepCount, after which finished is set and the counter stays put.
     * A failing step is swallowed and still counts as done.
     */
    private static void runStep()
    {
        // Any exception thrown by a step is caught at the end of this try, and the counter still
        // advances as if the step had succeeded.
        try {
            // Boot steps run 0 to 9, then 10 to 67, 69 to 117, 118 and 119. Steps 68 and 117 do
            // nothing.
            if( loadPhase == 0 )
            {
                // Step 10 opens pack 5 and loads block 0. Steps 11 to 66 load blocks 1 to 56, and
                // step 67 closes the pack. That fills all 57 slots of screenRecords.
                if( loadCounter >= 10 && loadCounter <= 67 )
                {
                    if( loadCounter == 10 )
                    {
                        openPack( "/" + ( 5 ) );
                        // The array is allocated at step 10, so the ensureBlock calls in steps 11
                        // to 66 fill this same array.
                        screenRecords = new byte[ 57 ][];
                        
                        for(int i=0;i<57;i++)screenRecords[i]=null;
                        GameScreen.ensureBlock( 0 );

                    }
                    else if( loadCounter == 67 )
                    {
                        closePack();
                    }
                    else
                    {
                        // Step 11 loads block 1, and step 66 loads block 56.
                        GameScreen.ensureBlock( loadCounter - 10 );
                    }
                }
                // Step 69 opens sound pack 0, allocates 48 entries and loads sound 0. Steps 70 to
                // 116 load sounds 1 to 47, and step 117 is empty. For counters in 10 to 67, this
                // test fails and the switch below finds no matching case.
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
                        // Step 70 loads sound 1, and step 116 loads sound 47.
                        requestLoad( loadCounter - 69 );
                        GameScreen.ensureLoaded( loadCounter - 69 );
                    }
                }
                else
                {
                    switch( loadCounter )
                    {
                    case 0:
                        stepZeroDone = true;
                        break;
                    case 1:
                        // Settings load before progress. The lines after this depend on
                        // SaveState.optionFlag as it stands after both loads.
                        SaveState.loadSettings( true );
                        SaveState.loadProgress( true );
                        // achievementsOn ends true when the flag is 1 or isActive is set, and the
                        // flag is then normalized to exactly 0 or 1.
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
                        openPack( "/" + ( 1 ) );
                        // Both tables are read from pack 1 before it is closed in the same step.
                        lookupTable = (int[]) readObject( 1 );
                        indexTable = (int[]) readObject( 0 );

                        closePack();
                        break;
                    case 3:
                        // Boot loads string bank 0. Stage loading later loads bank stage + 1 from
                        // the same file.
                        loadStrings( "/EN", 0 );
                        break;
                    case 4:
                        // Pack 4 stays open for steps 5 to 9 and is closed at step 9, after the
                        // last buildLayer. currentPack lets loadSpriteCore recognize this pack.
                        openPack( "/" + ( 4 ) );
                        currentPack = parseIndex( "/" + 4 );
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
                        byte data[];
                        // The result of readData is kept in data so its length can be passed to
                        // createImage.
                        backgroundImage = Image.createImage( data = readData( 0 ), 0, data.length );

                        closePack();
                        ImageDrawer.init( GloftTASM.instance, canvas, screenWidth, screenHeight );
                        break;
                    case 119:
                        // targetState becomes 4 on both paths. Only the path where step 0 did not
                        // run calls setState.
                        targetState = 4;
                        // setState(4) runs only when stepZeroDone is false at this step. Both
                        // paths mark loading as complete.
                        if( stepZeroDone )
                        {
                            effectsEnabled = true;
                            musicEnabled = true;
                            break;
                        }
                        musicEnabled = effectsEnabled = true;
                        setState( 4 );
                        break;
                    
                    }
                }
            }
            else if( loadPhase == 1 )
            {
                // Every stage except 2 and 7 drops the Effect frame and image data before loading.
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
                        currentPack = parseIndex( "/" + 4 );
                        buildLayer( 0 );
                    }
                    else if( loadCounter == 71 )
                    {
                        closePack();
                    }
                    else
                    {
                        // Sprite slot 3 is released and cleared before each build in this range.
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
                         // The session is reset first. Then every sprite slot that
                         // isPersistentSprite does not keep is freed and nulled.
                         GameScreen.resetSession();
                        

                        
                        for( int t = 0; t <  62; t++ )
                        {
                            if( !isPersistentSprite( t ) && sprites[ t ] != null )
                            {
                                 sprites[ t ].free();
                                sprites[ t ] = null;
                            }

                            
                        }

                        if( stage > 0 )
                        {
                            // Stage 0 keeps bit 1 of flagBits, and any later stage clears it.
                            flagBits &= ~( 1 << 1 );
                        }
                        break;
                    case 1:
                        loadStrings( "/EN", 0 + stage + 1 );
                        break;
                    case 2:
                        // Setting the counter to 5 makes the advance at the end of runStep move it
                        // to 6. The stage therefore skips the layer sprites and sound layers of
                        // steps 3 to 5 and goes straight to the script.
                        if( isModeOne( stage ) )
                        {
                            loadCounter = 5;
                            break;
                        }
                        else if( layerSprites == null )
                        {
                            layerSprites = new Layer[ 3 ];
                        }
                        // Pack 9 stays open through steps 3 and 4 and is closed at the end of step
                        // 4.
                        openPack( "/" + ( 9 ) );
                        currentPack = parseIndex( "/" + 9 );
                        // Group 0 of the row: its sprite is built with mask 1, which covers
                        // palette 0 only.
                        layerSprites[ stageLayers[ stage ][ 0 ] ] = loadSpriteSimple(
                                                                                           stageLayers[ stage ][ 1 ],
                                                                       1, true, true );
                                                                       break;
                                                                       case 3:
                                                                        // With a bounded camera, the sprite is built for
                                                                        // palette 1 only (mask 2), and that palette is made
                                                                        // current. Otherwise palette 0 is used.
                                                                        if( isCameraBounded() )
                                                                        {
                                                                        layerSprites[ stageLayers[ stage ][ 4 ] ] = loadSpriteSimple(
                                                                       stageLayers[ stage ][ 5 ], 2, true, true );
                                                                       layerSprites[ stageLayers[ stage ][ 4 ] ].setPalette( 1 );
                                                                       }
                                                                        else
                                                                        {
                                                                        layerSprites[ stageLayers[ stage ][ 4 ] ] = loadSpriteSimple(
                                                                       stageLayers[ stage ][ 5 ], 1, true, true );
                                                                        }
                                                                        break;
                                                                        case 4:
                                                                        // Starting at byte 8 and stepping by 4, the loop
                                                                        // runs once for a 12-byte row and handles group 2.
                                                                        for( int i = 8; i < stageLayers[ stage ].length; i += 4 )
                                                                        {
                                                                        byte widgetSlot = stageLayers[ stage ][ i ];
                                                                        if( isCameraBounded() )
                                                                        {
                                                                        layerSprites[ widgetSlot ] = loadSpriteSimple(
                                                                                                                                                       stageLayers[ stage ][ i + 1 ],
                                                                       2, true, true );
                                                                       layerSprites[ widgetSlot ].setPalette( 1 );
                                                                       }
                                                                        else if( stageLayers[ stage ][ i + 1 ] == 8 )
                                                                        {
                                                                        // Sprite 8 is requested with both flags false, so it
                                                                        // keeps its data and palettes. loadSpriteCore
                                                                        // replaces these flags with the global settings
                                                                        // unless shouldSkipPalette(8) is true.
                                                                        layerSprites[ widgetSlot ] = loadSpriteSimple(
                                                                                                                                          stageLayers[ stage ][ i + 1 ],
                                                                       1, false, false );
                                                                       // black entries of the first palette become transparent
                                                                       for( int j = 0; j < layerSprites[ widgetSlot ].palettes[ 0 ][ 0 ].length; j++ )
                                                                        {
                                                                        // The alpha byte is masked off, so any entry whose
                                                                        // RGB part is zero matches.
                                                                        if( ( layerSprites[ widgetSlot ].palettes[ 0 ][ 0 ][ j ] & 0xffffff ) == 0 )
                                                                        {
                                                                        layerSprites[ widgetSlot ].palettes[ 0 ][ 0 ][ j ] =  0x80000000;
                                                                        }
                                                                        }
                                                                        }
                                                                        else
                                                                        {
                                                                        layerSprites[ widgetSlot ] = loadSpriteSimple(
                                                                                                                                                       stageLayers[ stage ][ i + 1 ],
                                                                       1, true, true );
                                                                       }
                                                                       }
                                                                        closePack();
                                                                        break;
                                                                        case 5:
                                                                       
                                                                        openPack( "/" + ( 8 ) );
                                                                        SoundPlayer.setViewport( 176, 220, 16, 16 );
                        // Starting at byte 4, the loop covers groups 1 and 2 but not group 0. For
                        // row 1 at i = 4, layer 2 gets data entries 11, 9 and 10 and the sprite in
                        // slot 2.
                        for( int i =
                             4; i < stageLayers[ stage ].length; i +=
                             4 )
                        {
                        // layerSprites must already hold the slot filled by cases 2 to 4.
                        SoundPlayer.loadLayer( stageLayers[ stage ][ i ], readData( stageLayers[ stage ][ i + 2 ] + 2 ), readData(
                       stageLayers[ stage ][ i + 2 ] ), readData( stageLayers[ stage ][ i + 2 ] + 1 ), layerSprites[ stageLayers[ stage ][ i ] ], stageLayers[ stage ][ 4 ], 16,
                       1, 2 );
                        }
                        closePack();
                        break;
                        case 6:
                        openPack( "/" + ( 6 ) );
                        // The stage's entry from pack 6 is kept for step 8 and step 74.
                        scriptBytes = readData( stage );
                        closePack();
                        break;
                        case 7:
                        openPack( "/" + ( 7 ) );
                        // Layout: a count byte, then for each script a 2-byte id, a track-count
                        // byte and two skipped bytes. Each track has a kind byte and one skipped
                        // byte, two more bytes when the kind is 2 or 3, and a 2-byte key count.
                        // Then come the keys, each with two bytes, an op-count byte and its ops.
                        byte dat[] = readData( stage );
                        int k = 0;
                        short scriptCount = dat[ k++ ];
                        scriptTracks = new byte[ scriptCount ][][];
                        scriptIds = new short[ scriptCount ];
                        // Reallocated for each script, one slot per track.
                        int[] keyListOffsets = null;
                        // each entry is copied into its own buffer, followed by the
                        // offset of its command data as two little-endian bytes
                        for( int script = 0; script < scriptCount; script++ )
                        {
                        scriptIds[ script ] = readShort( dat, k );
                        k += 2;
                        int trackCount = dat[ k++ ];
                        k += 2;
                        scriptTracks[
                      script ] =
                  new byte[ trackCount ][];
                  keyListOffsets = new int[ trackCount ];
                  for( int track = 0; track < trackCount; track++ )
                  {
                  // base marks the first byte of the track, and its full length is copied out
                  // below.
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
                  short keyCount = readShort( dat, k );
                  k += 2;
                  // bodyStart is where the key list begins. For a kind 2 track it lies 6 bytes
                  // past base (1 + 1 + 2 + 2). For a kind 0 track it lies 4 bytes past base.
                  int bodyStart = k;
                  for( int j = 0;
                       j < keyCount; j++ )
                  {
                  k += 2;
                  byte opCount = dat[ k++ ];
                  for( int op = 0; op < opCount; op++ )
                  {
                  int cmd = dat[ k++ ] & 0xFF;
                  // skip the operands of the command
                  if( cmd >= 100 )
                  {
                  // Commands numbered 100 or more get their operand length from opcodeLength.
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
        // These commands carry two 2-byte operands, 4 bytes in all.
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
        // Addition binds tighter than the shift. Command 34 skips (1 << 1) + 2 = 4 bytes, command
        // 35 skips 6, and command 36 skips 8.
        k += ( ( cmd - 34 ) % 3 + 1 << 1 ) + 2;
        break;
        case 37:
        case 38:
        case 39:
        // Command 37 gives (0 + 1) << 1 = 2 bytes, command 38 gives 4 and command 39 gives 6.
        k += ( cmd - 34 ) % 3 + 1 << 1;
        break;
        // Any other command below 100 is read as having no operands.
        default:
        break;
        }
                  }
                  }
  }
                  // The buffer is two bytes longer than the track so the key-list offset fits
                  // after it.
                  int trackLength = k - base;
                  scriptTracks[ script ][
             track ] =
             new byte[ trackLength + 2 ];
             keyListOffsets[ track ] = bodyStart - base;
             System.arraycopy( dat, base, scriptTracks[ script ][ track ], 0, trackLength );
             // The offset is stored low byte first. An offset of 6 becomes the bytes 6 and 0.
             scriptTracks[ script ][
                  track ][
                  trackLength ] =
  ( byte ) keyListOffsets[ track ];
             scriptTracks[ script ][ track ][ trackLength + 1 ] = ( byte ) ( keyListOffsets[ track ] >> 8 );
    }
                  }
        closePack();
        break;
        case 8:
        // Uses the script bytes read at step 6.
        loadSpriteFlags( scriptBytes );
        break;
        case 72:
        openPack( "/" + 10 );
        // Each spriteAttachments row holds a sprite index, an attach key and a data index. Rows
        // whose sprite is not loaded are skipped.
        for( int i = 0; i < spriteAttachments.length; i++ )
        if( sprites[ spriteAttachments[ i ][ 0 ] ] != null )
        {
          // Runs at step 72, after the sprite layers of steps 9 to 71 have been built, so rows
          // whose sprite slot is set receive their data.
          sprites[ spriteAttachments[ i ][ 0 ] ].attachData( spriteAttachments[ i ][ 1 ], readData( spriteAttachments[ i ][ 2 ] ) );
             }
        closePack();
        break;
        case 73:
        loadStageData();
        break;
        case 74:
        // Runs the stage script that step 6 read.
        runScript( scriptBytes, 0 );
        break;
        case 75:
        resetLevel( false );
        break;
          
                    }
                }
            }
            else if( loadPhase == 2 )
            {
                // Unload steps: clear effects and reset the session, release stage layers, free
                // the sprites that are not persistent, then rebuild sprite slot 3 from pack 4.
                switch( loadCounter )
                {
                case 0:
                    Effect.clear();
                    GameScreen.resetSession();
                    Effect.frameData = null;
                    Effect.imageData = null;
                    break;
                case 1:
                    GameScreen.releaseStageLayers();
                     break;
                case 2:
                    for( int t = 0; t < 62; t++ )
                    {
                    if( !isPersistentSprite( t ) )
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
                    openPack( "/" + ( 4 ) );
                    currentPack = parseIndex( "/" + 4 );
                    // Sprite 3 is rebuilt with mask 1, which covers palette 0 only.
                    sprites[ 3 ] =
                    loadSpriteSimple( 3, 1, true, true );
                    closePack();
                    // Only entries 0 and 2 of cursorIndexMap are reset.
                    cursorIndexMap[ 0 ] = 0;
                    cursorIndexMap[ 2 ] = 0;
                    break;
                }
            }
        }
        catch( Exception e )
        {
        }
        // With loadStepCount at 3, calls on steps 0 to 2 advance the counter to 3. The call on
        // step 3 runs that step and then sets finished, leaving the counter at 3.
        if( !finished )
        {
            if( loadCounter >= loadStepCount )
            {
                finished = true;
                return;
            }
            loadCounter++;
        }
    }

    /**
     * Frees every menu widget and the three sound layers, matching the three layerSprites slots.
     */
    private static void releaseStageLayers()
    {
        // layerSprites exists only after a stage has reached phase 1 step 2, so it may still be
        // null here.
        if( layerSprites != null )
        {
            for( int i = 0; i < layerSprites.length; i++ )
            {
                if( layerSprites[ i ] != null )
                {
                    layerSprites[ i ].free();
                    layerSprites[ i ] = null;
                }
            }
        }
        // Sound layers 0 to 2 are freed whether or not the stage loaded them.
        for( int t = 0; t < 3; t++ )
        {
            SoundPlayer.freeLayer( t );
        }
        Effect.release();
    }

    
    
    /**
     * The slot argument is passed as the palette mask, with positions 0,0 and true for the three
     * flags. The force, b2 and b3 arguments are not read.
     */
    private static Layer loadSpriteFull(int spriteID, int slot, boolean force, boolean b2, boolean b3)
    {
      return loadSpriteCore( spriteID,  slot,  0,0,  true, true,  true);	 
    }
    
    /**
     * Passes positions 0,0 and false for b3, so setMode is never requested from this path.
     */
    private static Layer loadSpriteSimple( int spriteID, int paletteMask, boolean makeImages, boolean freeData )
    {
        return loadSpriteCore( spriteID, paletteMask, 0, 0,  makeImages, freeData, false ); 
    }
    
    
    /**
     * paletteMask is a bit mask of palettes to build images for. Bit n builds palette n, so mask 2 builds
     * only palette 1. Images are built only when makeImages is true after any override.
     */
    private static Layer loadSpriteCore( int spriteID, int paletteMask, int xc, int yc, boolean makeImages, boolean freeData, boolean b3 )
    {
        int numPalettes;
       Layer layer = new Layer( ); 
       // Reads the sprite from whichever pack is open, so every caller in this class opens a pack
       // first.
       layer.load( readData( spriteID ), 0 );

         // Triggers are looked up by the open pack and the sprite id, using spriteLoadRules.
         updateTriggers( findTriggerIndex( currentPack, spriteID, spriteLoadRules ), spriteID );
        // Unless palette handling is skipped for this sprite, the caller's flags are replaced by
        // the global spriteBuildImages and spriteFreeData settings, and setMode is never applied.
        if( !shouldSkipPalette( spriteID ) )
        {
            makeImages = spriteBuildImages;
            freeData = spriteFreeData;
            b3 = false;
        }
        // Only loadSpriteFull passes true here, and it takes effect only when shouldSkipPalette is
        // true for the sprite.
        if( b3 )
        {
            layer.setMode( true );
        }
        numPalettes = layer.paletteCount;
        // Sprite 12 of pack 4 is treated as having one palette, which keeps the mask expansion
        // below from applying to it.
        if( currentPack == parseIndex( "/4" ) && spriteID == 12 )
        {
            numPalettes = 1;
        }
        // several palettes: build images for all of them
        if( numPalettes > 1 && !shouldSkipPalette( spriteID ) )
        {
            paletteMask = 0;
            for( int i = 0; i < numPalettes; i++ )
            {
                paletteMask += ( 1 << i );
            }
        }
        // The loop ends once no set bits remain above bitIdx. Mask 5 builds palettes 0 and 2, and
        // mask 0 builds nothing.
        for( int bitIdx = 0; ( paletteMask >> bitIdx ) != 0; bitIdx++ )
        {
            if( ( ( ( paletteMask >> bitIdx ) & 1 ) != 0 ) && makeImages )
            {
                layer.buildImages( bitIdx, 0, -1, -1 );
            }
        }
        // Source data is dropped only after images were built and freeData asks for it.
        if( makeImages && freeData )
        {
            layer.clearData();
        }
        return layer;
    }
    
    
}
