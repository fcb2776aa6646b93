/*
 * Draws every screen of the game on a full-screen canvas and plays its sounds, reading what to
 * show from flags and positions kept on the shared Game object. paintScreen is the single painting
 * path: it clears or shows the loading picture once, then, with the origin shifted by the game
 * offset, paints the intro, ending, scrolling map and cover as their Game flags allow, and last
 * the overlay screen and a sliding menu icon. The map view is a wrapping tile buffer: createBuffer
 * must run before setMap, scrollTo redraws only buffer cells whose tile changed, and drawBuffer
 * stitches the wrapped buffer back into screen order. Each image set has a load and an unload
 * method with garbage collection around it to keep memory use low. Key events are only recorded in
 * lastKey and keyState for the game to read.
 */
package Sabotage;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    Game game;
    Image coverImage;
    Image protSheet;
    Image enemySheet;
    Image tileSheet;
    Image loadingImage;
    Image iconImage;
    /**
     * Horizontal slide of the 35-pixel menu icon; it grows by one per paint and stops at 35, so
     * the icon slides in from the left edge.
     */
    int iconOffset = 0;

    Graphics graphics;
    /**
     * 0 until the first key event, then 1 after a press and 2 after a release, always set together
     * with lastKey.
     */
    int keyState = 0;
    int lastKey;
    Image backdropImage;
    Image vainaImage;
    Image kanjiImage;
    Image ninjaImage;
    byte[] ninjaData;
    Image finalImage;
    int finalX;

    /**
     * Hex-encoded tunes, turned into Sound objects by loadSounds through hexToBytes and then
     * dropped.
     */
    String[] soundData = new String[]{"024A3A654D8589BD99A5B985B00400191E5186D8A28C49761B628A25251200", "024A3A55CD85B1BDD40400BF225186D8A28C49761B628A252658A24C28C49761B628A2525186D8A28C49761B628A252658A24C28C49761B628A256518936C514624A30DB14518936C594612624DB1451892EC36C514624BB0DB14658498518932C512614624CB146586D849851892EC512614624BB144989280000", "024A3A654D8589BD99A5B985B004000D1E460560620A230000", "024A3A654D8589BD99A5B985B004000F1E5A04205A06E04206E000", "024A3A654D8589BD99A5B985B00400111EA2302104988158118000"};
    Sound[] sounds;
    /**
     * Index of the sound last started, or -1 after stopSound; it starts at 0, so the first
     * stopSound call stops sound 0.
     */
    int playingSound;
    byte[] mapData;
    int mapWidthTiles;
    int mapHeightTiles;
    int tileCol;
    int tileRow;
    Image mapBuffer;
    Graphics mapGraphics;
    /**
     * One byte per buffer cell holding the tile id last drawn there; -1 marks a cell as needing a
     * redraw.
     */
    byte[] mapCache;
    int viewCols;
    int viewRows;
    /**
     * Buffer cell that holds the top-left visible tile; the buffer wraps around this point in both
     * directions.
     */
    int viewStartCol;
    int viewStartRow;
    Image mapTiles;
    int tilesPerRow;
    /**
     * Top-left corner of the view in map pixels; every map-space drawing subtracts it.
     */
    int scrollX;
    int scrollY;
    int viewWidth;
    int viewHeight;

    /**
     * The loading picture is shown on the first paint; the icon is only loaded when the canvas has
     * at least 10 rows below the game area, where it is drawn. A failed image load is ignored and
     * leaves the field null, which makes the matching paint step skip it.
     */
    public GameCanvas(Game game) {
        this.game = game;
        try {
            System.gc();
            this.loadingImage = Image.createImage("/gfx/Loading.png");
            System.gc();
            if (this.getHeight() >= game.gameH + 10) {
                this.iconImage = Image.createImage("/gfx/IconMenu.png");
                System.gc();
            }
        } catch (IOException e) {
        }

        game.loadResource(this.protData, "/gfx/SprProt.cor");
        game.loadResource(this.enemyData, "/gfx/SprEnem.cor");
        System.gc();
    }

    public void paint(Graphics graphics) {
        this.graphics = graphics;
        this.paintScreen();
    }

    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.keyState = 1;
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        this.lastKey = keyCode;
        this.keyState = 2;
    }

    /**
     * Frames sit in a grid framesPerRow wide; the clip limits drawing to the target cell and the
     * whole sheet is shifted so the frame lands at x, y. For example frame 55 with 19 per row and
     * 8x8 cells is column 17, row 2, so the sheet is drawn at x-136, y-16.
     */
    public void drawFrame(Image image, int framesPerRow, int x, int y, int width, int height, int frame) {
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(image, x - frame % framesPerRow * width, y - frame / framesPerRow * height, 20);
    }

    public void drawClipped(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
        // The clip is first reset to the full screen so a clip left by an earlier call cannot cut
        // this drawing.
        this.graphics.setClip(0, 0, this.game.screenW, this.game.screenH);
        this.graphics.clipRect(destX, destY, srcW, srcH);
        this.graphics.drawImage(image, destX - srcX, destY - srcY, 20);
    }

    /**
     * x and y are map coordinates; sprites whose 24x32 box lies outside the view are skipped
     * entirely.
     */
    public void drawSpriteParts(Image image, int x, int y, int frame, byte[] spriteData) {
        if (y < this.scrollY + this.viewHeight && y + 32 > this.scrollY && x < this.scrollX + this.viewWidth && x + 24 > this.scrollX) {
            // Each group of 12 frames owns 48 entries, four parts per frame, with part k at entry
            // plus 12k. For frame 13 this is (48+1)*6 = 294, so parts start at bytes 294, 366, 438
            // and 510.
            int metaBase = (frame / 12 * 48 + frame % 12) * 6; // each entry is 6 bytes: x, y, width, height, srcX, srcY
            
            for (int i = 0; i < 4; ++i) {
                int destX = x + spriteData[metaBase++];
                int destY = y + spriteData[metaBase++];
                int width = spriteData[metaBase++];
                int height = spriteData[metaBase++];
                int srcX = spriteData[metaBase++];
                // Bytes are signed, so source positions above 127 come back negative; adding 256
                // restores 0 to 255, e.g. -56 becomes 200.
                if (srcX < 0) {
                    srcX += 256;
                }

                int srcY = spriteData[metaBase++];
                if (srcY < 0) {
                    srcY += 256;
                }

                this.drawTileClipped(image, srcX, srcY, width, height, this.graphics, destX, destY);
                metaBase += 66; // the next part lies 12 entries further on
            }

        }
    }

    /**
     * Draws one 6-byte entry at index*6; positions pass through drawTileClipped and so are offset
     * by the current scroll. Entries whose width and height are both zero are skipped.
     */
    public void drawSpriteEntry(Image image, int x, int y, int index, byte[] data) {
        int offset = index * 6;
        x += data[offset++];
        y += data[offset++];
        byte width = data[offset++];
        byte height = data[offset++];
        if (width != 0 || height != 0) {
            int srcX = data[offset++];
            if (srcX < 0) {
                srcX += 256;
            }

            int srcY = data[offset++];
            if (srcY < 0) {
                srcY += 256;
            }

            this.drawTileClipped(image, srcX, srcY, width, height, this.graphics, x, y);
        }
    }

    /**
     * Sizes the tile buffer to the game screen; it must run before loadSprites, whose setMap fills
     * mapCache.
     */
    public void initScreenBuffer() {
        this.createBuffer(this.game.screenW, this.game.screenH);
    }

    public void releaseMap() {
        this.clearMap();
    }

    public void paintScreen() {
        // Nothing at all is painted while the game state is 0.
        if (this.game.state != 0) {
            // A one-shot request: the flag is cleared here, so the fill happens on a single paint.
            if (this.game.clearScreen != 0) {
                this.game.clearScreen = 0;
                this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                this.graphics.setColor(this.game.clearColor);
                this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }

            if (this.loadingImage != null) {
                this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.graphics.drawImage(this.loadingImage, (this.getWidth() - this.loadingImage.getWidth()) / 2, (this.getHeight() - this.loadingImage.getHeight()) / 2, 20);
                // Dropping the reference makes the loading picture appear on one paint only and
                // frees its memory.
                this.loadingImage = null;
            }

            // Game content is drawn in game coordinates shifted by the game offset; the shift is
            // undone before the icon, which is placed against the real canvas bottom.
            this.graphics.translate(this.game.offsetX, this.game.offsetY);
            // Game content is repainted when no menu is open or something has changed. The
            // screen overlay below is painted regardless.
            if (this.game.menuOpen == 0 || this.game.changed != 0) {
                this.game.changed = 0;
                if (this.game.introPaints != 0) {
                    this.paintIntro();
                    // A negative count keeps the intro painting on every frame; a positive one
                    // counts down to zero.
                    if (this.game.introPaints > 0) {
                        --this.game.introPaints;
                    }
                }

                if (this.game.finalPaints != 0) {
                    this.paintFinal();
                    if (this.game.finalPaints > 0) {
                        --this.game.finalPaints;
                    }
                }

                if (this.game.mapLoaded != 0) {
                    this.paintGame();
                }

                if (this.game.coverShown != 0) {
                    this.graphics.setClip(0, 0, this.game.screenW, this.game.screenH);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, this.game.screenW, this.game.screenH);
                    int width = this.coverImage.getWidth();
                    int height = this.coverImage.getHeight();
                    this.drawClipped(this.coverImage, 0, 0, width, height, (this.game.screenW - width) / 2, (this.game.screenH - height) / 2);
                }
            }

            // The overlay screen is painted after the game content so it appears on top.
            if (this.game.screen.state != 0) {
                this.game.screen.paint(this.graphics);
            }

            this.graphics.translate(-this.game.offsetX, -this.game.offsetY);
            if (this.iconImage != null) {
                this.graphics.setClip(-35 + this.iconOffset, this.getHeight() - 10, 35, 10);
                this.graphics.drawImage(this.iconImage, -35 + this.iconOffset, this.getHeight() - 10, 20);
                ++this.iconOffset;
                if (this.iconOffset >= 35) {
                    this.iconOffset = 35;
                }
            }

        }
    }

    /**
     * Each image is loaded with a collection before it so the earlier ones can be freed; ninjaData
     * holds 144 six-byte entries.
     */
    public void loadIntroImages() {
        System.gc();

        try {
            this.backdropImage = Image.createImage("/gfx/Sable.png");
            System.gc();
            this.vainaImage = Image.createImage("/gfx/Vaina.png");
            System.gc();
            this.kanjiImage = Image.createImage("/gfx/Kanji.png");
            System.gc();
            this.ninjaImage = Image.createImage("/gfx/Ninja.png");
        } catch (IOException e) {
        }

        System.gc();
        this.ninjaData = new byte[864];
        this.game.loadResource(this.ninjaData, "/gfx/Ninja.cor");
        System.gc();
    }

    public void unloadIntroImages() {
        System.gc();
        this.backdropImage = null;
        this.vainaImage = null;
        this.kanjiImage = null;
        this.ninjaImage = null;
        this.ninjaData = null;
        System.gc();
    }

    public void paintIntro() {
        int i;
        int j;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // introPhase picks the picture: below 9 the logo, 9 to 18 the ninja band, 19 to 28 the
        // kanji, and from 29 only the black fill.
        if (this.game.introPhase < 9) {
            // Three 120-wide strips of the backdrop sheet are placed side by side, followed by the
            // pieces that end the logo, all relative to logoX and logoY.
            this.drawClipped(this.backdropImage, 0, 2, 120, 25, this.game.logoX + 0, this.game.logoY + 28);
            this.drawClipped(this.backdropImage, 0, 28, 120, 25, this.game.logoX + 120, this.game.logoY + 28);
            this.drawClipped(this.backdropImage, 0, 54, 120, 25, this.game.logoX + 240, this.game.logoY + 28);
            this.drawClipped(this.backdropImage, 120, 0, 10, 80, this.game.logoX + 360, this.game.logoY);
            this.drawClipped(this.backdropImage, 130, 0, 67, 47, this.game.logoX + 370, this.game.logoY + 18);
            this.drawClipped(this.backdropImage, 130, 48, 68, 26, this.game.logoX + 437, this.game.logoY + 28);
            this.drawClipped(this.vainaImage, 0, 0, 86, 47, this.game.logoShadowX, this.game.logoShadowY);

            // The trail repeats a 29-pixel piece leftwards from the shadow until it passes the
            // left edge; with logoShadowX 70 the pieces go at 41, 12 and -17.
            for (i = this.game.logoShadowX; i > 0; i -= 29) {
                this.drawClipped(this.vainaImage, 49, 7, 29, 32, i - 29, this.game.logoShadowY + 7);
            }
        } else if (this.game.introPhase < 19) {
            // Until introTimer passes 5 the band is only a white flash, drawn while ninjaEntry is
            // below 120.
            if (this.game.introTimer > 5) {
                i = 0;

                do {
                    // The band is eight 8-pixel rows; each row uses three consecutive entries, one
                    // per 32-pixel column, and the background repeats the first column across the
                    // screen.
                    for (j = 0; j < 8; ++j) {
                        this.drawSpriteEntry(this.ninjaImage, i, this.game.ninjaY + j * 8, j * 3, this.ninjaData);
                    }

                    i += 32;
                } while (i < this.game.screenW);

                // The first ninja column is drawn only when ninjaEntry is non-zero; the other two
                // columns are always drawn.
                if (this.game.ninjaEntry != 0) {
                    for (i = 0; i < 8; ++i) {
                        this.drawSpriteEntry(this.ninjaImage, this.game.ninjaX, this.game.ninjaY + i * 8, this.game.ninjaEntry + i * 3, this.ninjaData);
                    }
                }

                for (i = 0; i < 8; ++i) {
                    this.drawSpriteEntry(this.ninjaImage, this.game.ninjaX + 32, this.game.ninjaY + i * 8, this.game.ninjaEntry + i * 3 + 1, this.ninjaData);
                    this.drawSpriteEntry(this.ninjaImage, this.game.ninjaX + 64, this.game.ninjaY + i * 8, this.game.ninjaEntry + i * 3 + 2, this.ninjaData);
                }
            } else if (this.game.ninjaEntry < 120) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, this.game.ninjaY + 1, this.game.screenW, 62);
            }
        } else if (this.game.introPhase < 29) {
            this.drawClipped(this.kanjiImage, 0, 0, 88, 112, this.game.scrollX, this.game.scrollY);
            this.drawClipped(this.kanjiImage, 0, 112, 83, 22, this.game.titleX, this.game.titleBaseY);
        }

    }

    public void loadCover() {
        System.gc();

        try {
            this.coverImage = Image.createImage("/gfx/Portada.png");
        } catch (IOException e) {
        }

        System.gc();
    }

    public void unloadCover() {
        System.gc();
        this.coverImage = null;
        System.gc();
    }

    public void loadFinal() {
        // finalX is kept at twice the pixel position, so the ending picture moves one pixel every
        // two paints, starting one screen width to the right.
        this.finalX = this.game.screenW * 2;
        System.gc();

        try {
            this.finalImage = Image.createImage("/gfx/Final.png");
        } catch (IOException e) {
        }

        System.gc();
    }

    public void unloadFinal() {
        System.gc();
        this.finalImage = null;
        System.gc();
    }

    public void paintFinal() {
        this.drawClipped(this.finalImage, 0, 0, this.finalImage.getWidth(), 62, this.finalX / 2, (this.game.screenH - this.finalImage.getHeight()) / 2);
        // The slide ends once the picture is fully off the left edge. With a 128-wide screen and a
        // 100-wide picture finalX goes from 256 to -201, that is 457 paints.
        if (--this.finalX < -this.finalImage.getWidth() * 2) {
            this.game.finalDone = 1;
        }

    }

    public void loadSprites() {
        System.gc();

        try {
            this.protSheet = Image.createImage("/gfx/SprProt.png");
            System.gc();
            this.enemySheet = Image.createImage("/gfx/SprEnem.png");
            System.gc();
            this.tileSheet = Image.createImage("/gfx/Tiles.png");
        } catch (IOException e) {
        }

        System.gc();
        // setMap needs the buffer from initScreenBuffer, since it resets mapCache and redraws it.
        this.setMap(this.game.tiles, this.game.mapCols, this.game.mapRows, this.tileSheet, 19); // tiles per row in the tile sheet
    }

    public void unloadSprites() {
        System.gc();
        this.protSheet = null;
        this.enemySheet = null;
        this.tileSheet = null;
        System.gc();
    }

    public void paintGame() {
        // Scrolling first refreshes the changed tiles so the map under the sprites matches this
        // frame.
        this.scrollTo(this.game.playerX + 8, this.game.playerY + 10); // centre the view on the player
        this.drawBuffer(this.graphics);

        // Sprites are drawn in spriteSlots order, so later slots cover earlier ones; rows 0
        // selects the protagonist sheet and table.
        for (int index = 0; index < this.game.spriteCount; ++index) {
            int spriteIndex = this.game.spriteSlots[index];
            if (this.game.sprites[spriteIndex].rows == 0) {
                this.drawSpriteParts(this.protSheet, this.game.sprites[spriteIndex].x, this.game.sprites[spriteIndex].y, this.game.sprites[spriteIndex].frame + this.game.sprites[spriteIndex].tileIndex, this.protData);
            } else {
                this.drawSpriteParts(this.enemySheet, this.game.sprites[spriteIndex].x, this.game.sprites[spriteIndex].y, this.game.sprites[spriteIndex].frame + this.game.sprites[spriteIndex].tileIndex, this.enemyData);
            }
        }

        // The top-row icons come from the tile sheet; ammo and lives are added to frame 55, so
        // each value picks a consecutive frame from 55 on.
        this.drawFrame(this.tileSheet, 19, 0, 0, 8, 8, 53);
        this.drawFrame(this.tileSheet, 19, 8, 0, 8, 8, 55 + this.game.ammo);
        this.drawFrame(this.tileSheet, 19, this.game.screenW - 16, 0, 8, 8, 54);
        this.drawFrame(this.tileSheet, 19, this.game.screenW - 8, 0, 8, 8, 55 + this.game.lives);
    }

    public void loadSounds() {
        try {
            // Any failure stops the loop, leaving later entries null; the hex strings are dropped
            // afterwards, so decoding happens once.
            this.sounds = new Sound[this.soundData.length];

            for (int i = 0; i < this.soundData.length; ++i) {
                this.sounds[i] = new Sound(hexToBytes(this.soundData[i]), 1);
                this.sounds[i].init(hexToBytes(this.soundData[i]), 1);
            }
        } catch (Exception e) {
        }

        this.soundData = null;
    }

    /**
     * Only one sound plays at a time: the previous one is stopped first. With sound off the call
     * vibrates instead, if vibration is on.
     */
    public void playSound(int index, int loop) {
        if (this.game.soundOn != 0) {
            this.stopSound();

            try {
                this.sounds[index].play(loop);
            } catch (Exception e) {
            }

            // Recorded even if play threw, so the next stopSound still tries to stop it.
            this.playingSound = index;
        } else if (this.game.vibrateOn != 0) {
            this.vibrate();
        }

    }

    public void stopSound() {
        if (this.playingSound != -1) {
            try {
                this.sounds[this.playingSound].stop();
            } catch (Exception e) {
            }

            this.playingSound = -1;
        }

    }

    public void vibrate() {
        if (this.game.vibrateOn != 0) {
            try {
                // Runs the vibrator for 20 ms; failures are ignored.
                DeviceControl.startVibra(32, 20L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Turns each pair of characters into one byte, the first character giving the high nibble, so
     * "4A" gives 4*16+10 = 74. The arithmetic handles digits and uppercase A to F, and expects an
     * even length.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];

        for (int i = 0; i < hex.length(); i += 2) {
            char c1 = hex.charAt(i + 1);
            int i1;
            if (c1 >= '0' && c1 <= '9') {
                i1 = c1 - 48;
            } else {
                i1 = c1 - 65 + 10;
            }

            char c2 = hex.charAt(i);
            int i2;
            if (c2 >= '0' && c2 <= '9') {
                i2 = i1 + (c2 - 48) * 16;
            } else {
                i2 = i1 + (c2 - 65 + 10) * 16;
            }

            data[i / 2] = (byte) i2;
        }

        return data;
    }

    public void createBuffer(int width, int height) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        // One extra column covers the partly shown tile on each side; a tile-aligned width needs
        // one, otherwise two. A 128-wide view gets 17 columns and a 130-wide one 18.
        this.viewCols = width / 8 + (width % 8 == 0 ? 1 : 2);
        this.viewRows = height / 8 + (height % 8 == 0 ? 1 : 2);
        this.mapCache = new byte[this.viewCols * this.viewRows];
        this.mapBuffer = Image.createImage(this.viewCols * 8, this.viewRows * 8);
        this.mapGraphics = this.mapBuffer.getGraphics();
    }

    /**
     * Filling the cache with -1 makes every cell differ from the map, so the redraw paints the
     * whole buffer.
     */
    public void setMap(byte[] data, int widthTiles, int heightTiles, Image tiles, int tilesPerRow) {
        this.mapData = data;
        this.mapWidthTiles = widthTiles;
        this.mapHeightTiles = heightTiles;
        this.mapTiles = tiles;
        this.tilesPerRow = tilesPerRow;
        this.tileCol = 0;
        this.tileRow = 0;
        this.viewStartCol = 0;
        this.viewStartRow = 0;

        for (int i = 0; i < this.mapCache.length; ++i) {
            this.mapCache[i] = -1;
        }

        this.redrawBuffer();
    }

    public void scrollTo(int xPos, int yPos) {
        // The point given is centred, then the view is clamped so it stays inside the map.
        int viewX = xPos - this.viewWidth / 2;
        int viewY = yPos - this.viewHeight / 2;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX >= this.mapWidthTiles * 8 - this.viewWidth) {
            viewX = this.mapWidthTiles * 8 - this.viewWidth - 1;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if (viewY >= this.mapHeightTiles * 8 - this.viewHeight) {
            viewY = this.mapHeightTiles * 8 - this.viewHeight;
        }

        this.scrollX = viewX;
        this.scrollY = viewY;
        this.tileCol = viewX / 8;
        this.tileRow = viewY / 8;
        // Cell (col % viewCols, row % viewRows) always holds map tile (col, row), so scrolling
        // only replaces the tiles that came into view. With 17 columns and viewX 200, tileCol is
        // 25 and viewStartCol 8.
        this.viewStartCol = viewX / 8 % this.viewCols;
        this.viewStartRow = viewY / 8 % this.viewRows;
        this.redrawBuffer();
    }

    public void redrawBuffer() {
        this.mapGraphics.setClip(0, 0, this.viewCols * 8, this.viewRows * 8);
        int index = 0;
        // Starts at the map tile that belongs in buffer cell (0,0): the cells before the wrap
        // point hold tiles a full buffer width and height past tileCol and tileRow.
        int mapIndex = (this.tileRow + (this.viewRows - this.viewStartRow)) * this.mapWidthTiles + (this.tileCol + (this.viewCols - this.viewStartCol));

        for (int i = 0; i < this.viewRows; ++i) {
            if (i == this.viewStartRow) {
                // From the wrap row on, buffer rows hold the rows starting at tileRow, so the
                // index steps back viewRows map rows, wrapping past the map start.
                mapIndex -= this.viewRows * this.mapWidthTiles;
                if (mapIndex < 0) {
                    mapIndex += this.mapWidthTiles * this.mapHeightTiles;
                }
            }

            int j = 0;
            int end = this.viewStartCol;

            for (int seg = 0; seg < 2; ++seg) {
                while (j < end) {
                    // Only cells whose cached tile id differs from the map are redrawn, which
                    // keeps per-frame scrolling cheap.
                    if (this.mapCache[index++] != this.mapData[mapIndex++]) {
                        int value = this.mapData[mapIndex - 1];
                        this.mapCache[index - 1] = (byte) value;
                        if (value < 0) {
                            value += 256;
                        }

                        this.mapGraphics.setClip(j * 8, i * 8, 8, 8);
                        // The tile id is read unsigned and located in the sheet by its column
                        // value%tilesPerRow and row value/tilesPerRow.
                        this.mapGraphics.drawImage(this.mapTiles, j * 8 - value % this.tilesPerRow * 8, i * 8 - value / this.tilesPerRow * 8, 20);
                    }

                    ++j;
                }

                if (seg == 0) {
                    // After the cells before the wrap column the index sits viewCols past tileCol,
                    // so it steps back to tileCol for the rest of the row.
                    mapIndex -= this.viewCols;
                    if (mapIndex < 0) {
                        mapIndex += this.mapWidthTiles * this.mapHeightTiles;
                    }

                    end = this.viewCols;
                } else {
                    // The row ends back at its starting column, so adding one map width moves to
                    // the same column one row down.
                    mapIndex += this.mapWidthTiles;
                    if (mapIndex >= this.mapData.length) {
                        mapIndex -= this.mapWidthTiles * this.mapHeightTiles;
                    }
                }
            }
        }

    }

    /**
     * The buffer holds up to four quadrants split at the wrap cell; each is clipped to its screen
     * rectangle and shifted into place. With 17 columns, viewStartCol 8 and scrollX 205, modX is 5
     * and topR 67, so screen x 0 to 66 shows buffer columns 8 to 16 drawn at -69 and the rest
     * shows the buffer from column 0 drawn at x 67.
     */
    public void drawBuffer(Graphics g) {
        int modX = this.scrollX % 8;
        int modY = this.scrollY % 8;
        int topR = (this.viewCols - this.viewStartCol) * 8 - modX;
        int topB = (this.viewRows - this.viewStartRow) * 8 - modY;
        int bottomR = this.viewWidth - topR;
        int bottomB = this.viewHeight - topB;
        int botX = -(this.viewStartCol * 8) - modX;
        int botY = -(this.viewStartRow * 8) - modY;
        if (this.viewStartRow == 0) {
            if (this.viewStartCol == 0) {
                g.setClip(0, 0, this.viewWidth, this.viewHeight);
                g.drawImage(this.mapBuffer, botX, botY, 20);
            } else {
                g.setClip(0, 0, topR, this.viewHeight);
                g.drawImage(this.mapBuffer, botX, botY, 20);
                g.setClip(topR, 0, bottomR, this.viewHeight);
                g.drawImage(this.mapBuffer, topR, botY, 20);
            }
        } else if (this.viewStartCol == 0) {
            g.setClip(0, 0, this.viewWidth, topB);
            g.drawImage(this.mapBuffer, botX, botY, 20);
            g.setClip(0, topB, this.viewWidth, bottomB);
            g.drawImage(this.mapBuffer, botX, topB, 20);
        } else {
            g.setClip(0, 0, topR, topB);
            g.drawImage(this.mapBuffer, botX, botY, 20);
            g.setClip(topR, 0, bottomR, topB);
            g.drawImage(this.mapBuffer, topR, botY, 20);
            g.setClip(0, topB, topR, bottomB);
            g.drawImage(this.mapBuffer, botX, topB, 20);
            g.setClip(topR, topB, bottomR, bottomB);
            g.drawImage(this.mapBuffer, topR, topB, 20);
        }

    }

    public void clearMap() {
        this.mapData = null;
        this.mapCache = null;
        this.mapTiles = null;
        this.mapGraphics = null;
        this.mapBuffer = null;
    }

    /**
     * destX and destY are map coordinates; the drawing is limited to the view and the tile's own
     * rectangle.
     */
    public void drawTileClipped(Image tile, int srcX, int srcY, int srcWidth, int srcHeight, Graphics g, int destX, int destY) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        g.clipRect(destX - this.scrollX, destY - this.scrollY, srcWidth, srcHeight);
        g.drawImage(tile, destX - srcX - this.scrollX, destY - srcY - this.scrollY, 20);
    }

    // Sprite part tables loaded from the .cor files
    byte[] protData = new byte[2880];
    /**
     * 2016 bytes hold 336 six-byte entries, seven groups of 48 in the drawSpriteParts layout;
     * protData's 2880 bytes hold 480 entries.
     */
    byte[] enemyData = new byte[2016];

}
