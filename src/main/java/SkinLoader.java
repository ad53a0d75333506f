import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads Skin descriptions files (KDS) and loads the resources (images and fonts)
 * to apply the described skin.
 */
public final class SkinLoader {

	/**
	 * Reference to the PlayerMain canvas.
	 */
	public PlayerMain host;
	
	/**
	 * The extension used for Skin description fileformat
	 */
	public static final String extensions[] = {"kds"};

	/**
	 * If true, screen width and height are swapped for all graphical elements
	 */
	private boolean rotated;
	/**
	 * The color of the border drawn around the player background
	 */
	private short[] borderColor;

	/* KD Main-Menu */
	/**
	 * The background tile (player screen)
	 */
	private Image background;
	/**
	 * The title-image
	 */
	private Image title;
	/**
	 * The position of <code>title</code>
	 */
	private String titlePos;
	/**
	 * The bar-image
	 */
	private Image bar;
	/**
	 * The position of <code>bar</code>
	 */
	private String barPos;
	/* KD BUTTONS */
	/**
	 * The first posbar-image (position-indicator)
	 */
	private Image posbar1;
	/**
	 * The second posbar-image (position-indicator)
	 */
	private Image posbar2;
	/**
	 * The position of <code>posbar1</code>
	 */
	private String posbarPos;
	/**
	 * The first sound-image
	 */
	private Image sound1;
	/**
	 * The second sound-image
	 */
	private Image sound2;
	/**
	 * The position of <code>sound1</code>
	 */
	private String soundPos;
	/**
	 * The first back-image
	 */
	private Image back1;
	/**
	 * The second back-image
	 */
	private Image back2;
	/**
	 * The position of <code>back1</code>
	 */
	private String backPos;
	/**
	 * The first play-image
	 */
	private Image play1;
	/**
	 * The second play-image
	 */
	private Image play2;
	/**
	 * The position of <code>play1</code>
	 */
	private String playPos;
	/**
	 * The first next-image
	 */
	private Image next1;
	/**
	 * The second next-image
	 */
	private Image next2;
	/**
	 * The position of <code>next1</code>
	 */
	private String nextPos;
	/**
	 * The album-art-image
	 */
	private Image albumArt;
	/**
	 * The position of <code>albumArt</code>
	 */
	private String albumArtPos;
	/**
	 * The shuffle-image, 4 frames
	 */
	private Image shuffle;
	/**
	 * The position of <code>shuffle</code>
	 */
	private String shufflePos;
	/* Arrows */
	/**
	 * The repeat-image, 6 frames
	 */
	private Image repeat;
	/**
	 * The position of <code>repeat</code>
	 */
	private String repeatPos;
	/**
	 * The key-image
	 */
	private Image key;
	/**
	 * The position of <code>key</code>
	 */
	private String keyPos;

	/**
	 * The description of the left soft-key
	 */
	private String menuText;                    // Softkey text from skin
	/**
	 * The font used for <code>menuText</code>
	 */
	private String softLFont;                     // Softkey font from skin
	/**
	 * The description of the center soft-key
	 */
	private String playText;                    // Softkey text from skin
	/**
	 * The font used for <code>playText</code>
	 */
	private String softCFont;                     // Softkey font from skin
	/**
	 * The description of the right soft-key
	 */
	private String stopText;                    // Softkey text from skin
	/**
	 * The font used for <code>stopText</code>
	 */
	private String softRFont;                     // Softkey font from skin

	/**
	 * The text of <code>host.playerScreen.positionLabel</code>
	 */
	private String mediaTimeText;               // Label text from skin
	/**
	 * The font used for <code>mediaTimeText</code>
	 */
	private String mediaTimeFont;                 // Label font from skin
	/**
	 * The text of <code>host.playerScreen.durationLabel</code>
	 */
	private String durationText;                // Label text from skin
	/**
	 * The font used for <code>durationText</code>
	 */
	private String durationFont;                  // Label font from skin
	/**
	 * The text of <code>host.playerScreen.artistLabel</code>
	 */
	private String artistText;                  // Label text from skin
	/**
	 * The font used for <code>artistText</code>
	 */
	private String artistFont;                    // Label font from skin
	/**
	 * The text of <code>host.playerScreen.titleLabel</code>
	 */
	private String titleText;                   // Label text from skin
	/**
	 * The font used for <code>titleText</code>
	 */
	private String titleFont;                     // Label font from skin
	/**
	 * The text of <code>host.playerScreen.albumLabel</code>
	 */
	private String albumText;                   // Label text from skin
	/**
	 * The font used for <code>albumText</code>
	 */
	private String albumFont;                     // Label font from skin
	/**
	 * The text of <code>host.playerScreen.fileNameLabel</code>
	 */
	private String fileText;                    // Label text from skin
	/**
	 * The font used for <code>fileText</code>
	 */
	private String fileFont;                      // Label font from skin
	/**
	 * The text of <code>host.playerScreen.counterLabel</code>
	 */
	private String indexText;                   // Label text from skin
	/**
	 * The font used for <code>indexText</code>
	 */
	private String indexFont;                     // Label font from skin

	/* KD MENU */
	/**
	 * The backgound-image (menu)
	 */
	private Image background2;
	/**
	 * The wait-image, drawn centered on the screen
	 */
	private Image wait;
	/**
	 * The menu-image top-left, menu-top-bar
	 */
	private Image menuTopL;
	/**
	 * The menu-image top-center, menu-top-bar
	 */
	private Image menuTopC;
	/**
	 * The menu-image top-right, menu-top-bar
	 */
	private Image menuTopR;
	/**
	 * The menu-image bottom-left, menu-bottom-softkey-area
	 */
	private Image menuBotL;
	/**
	 * The menu-image bottom-center, menu-bottom-softkey-area
	 */
	private Image menuBotC;
	/**
	 * The menu-image bottom-right, menu-bottom-softkey-area
	 */
	private Image menuBotR;
	/**
	 * The menu-image left, menu-highlight
	 */
	private Image menuSelL;
	/**
	 * The menu-image center, menu-highlight
	 */
	private Image menuSelC;
	/**
	 * The menu-image right, menu-highlight
	 */
	private Image menuSelR;
	/**
	 * The menu-text-font (font, normal color R, G, B, highlight color R, G, B)
	 */
	private String menuTextFont;
	/**
	 * The menu-caption-color
	 */
	private String menuCaption;
	/**
	 * The menu-time-color
	 */
	private String menuTime;
	/**
	 * The menu-message-background-color
	 */
	private String menuMsgBkgnd;                  // Popup background
	/**
	 * The first soft-key text color
	 */
	private String softText1;
	/**
	 * The second soft-key color, used for the gradient
	 */
	private String softText2;
	/**
	 * The third soft-key text color
	 */
	private String softText3;
	/**
	 * The selected soft-key text color
	 */
	private String softSelText4;
	/**
	 * The soft-key border color
	 */
	private String softBorder1;
	/**
	 * The bottom offset of the player screen
	 */
	private short softPlayer;

	/**
	 * Creates the SkinLoader linked to host.
	 *
	 * @param host the parent canvas
	 */
	public SkinLoader(PlayerMain host) {
		this.host = host;
	}

	/**
	 * Pass a path to a skin file to apply the skin.
	 *
	 * @param name       the path of the selected skin-file, or <code>null</code>
	 * @param saved      with <code>name == null</code>: true - use the saved skin, false - reset skin to default
	 * @return errors on failure or <code>null</code>
	 */
	public final String loadSkin(String name, boolean saved) {
		// Stays null on success; otherwise holds the first error met.
		String error = null;

		if (name == null) {
			// Use saved skin
			if (saved) {
				SaveManager store = new SaveManager();
				byte[] buffer;

				if ((buffer = store.readRecord(1, "KD_SKIN")) != null) // Is there a saved skin?
				{
					// Only a state byte of exactly 1 marks a complete saved skin. A 0 (incomplete
					// save) falls through to the default skin below.
					saved = buffer[0] == 1;
					if (saved) {

						// Load saved skin from store
						byte[] desc = store.readRecord(3, "KD_SKIN");
						byte[] img = store.readRecord(4, "KD_SKIN");
						byte[] path = store.readRecord(2, "KD_SKIN");
						// Each step of the following condition stores its result in saved. A
						// missing record, an image that cannot be created or a parse error leaves
						// saved false, and the default skin is loaded below.
						Image boot;

						// Apply skin and set current path
						if ((saved = (desc != null & img != null & path != null)) && (saved = ((boot = Image.createImage(img, 0, img.length)) != null)) && (saved = (parseSkin(desc, boot) == null))) {
							try {
								// The path is decoded as UTF-8, matching how it is written. A
								// decoding error leaves currentPath unchanged.
								host.currentPath = new String(path, "UTF-8");
							} catch (Exception e) {
							}
						}
					}
				} else {
					saved = false;
				}
			}

			if (!saved) {
				// Load and apply the default skin
				try {
					byte[] desc = SaveManager.readStream(this.getClass().getResourceAsStream("/skin/default.kds"), 0L);
					Image img = Image.createImage("/skin/default.kdi");
					error = parseSkin(desc, img);
				} catch (Exception e) {
					error = e.getMessage();
				}

				// The saved store is deleted only after the default skin parsed without error. On
				// failure the store is kept.
				if (error == null) {
					host.currentPath = null;        // No saved skin
					SaveManager store = new SaveManager();
					store.deleteStore("KD_SKIN");    // Delete saved skin
				}
			}
		} else {
			// Load selected skin
			FileConnection skin = null, skinimg = null;
			try {
				skin = (FileConnection) Connector.open("file://" + name, Connector.READ);
				// The image file shares the description's path with the last three characters
				// replaced: "/skins/dark.kds" becomes "/skins/dark.kdi".
				skinimg = (FileConnection) Connector.open("file://" + name.substring(0, name.length() - 3) + "kdi", Connector.READ);
				if ((skin.exists()) & (skinimg.exists())) {

					// Create image from kdi
					byte[] buffer;
					// The raw kdi bytes are kept in buffer so they can be stored unchanged in
					// record 4.
					Image img = Image.createImage(buffer = SaveManager.readStream(skinimg.openInputStream(), skinimg.fileSize()), 0, buffer.length);

					// Get file-content from kds
					byte[] desc = SaveManager.readStream(skin.openInputStream(), skin.fileSize());

					if (img != null) {
						// If not OK, reset skin
						if ((error = parseSkin(desc, img)) == null) {
							host.currentPath = StringUtils.getFileBaseName(name);
							SaveManager store = new SaveManager();
							byte[] s = new byte[1];

							// Save last known state of saved skin (faulty or OK). [1 = OK, 0 = incomplete]
							s[0] = 0;
							// KD_SKIN record layout: 1 = state byte, 2 = UTF-8 path, 3 = raw kds
							// bytes, 4 = raw kdi bytes. The state is written as 0 before the data,
							// so an interrupted save is never taken as complete.
							if ((error = store.writeRecord(s, 1, "KD_SKIN", (byte) 4)) == null)
								error = store.writeRecord(host.currentPath.getBytes("UTF-8"), 2, "KD_SKIN", (byte) 4);
							if (error == null) error = store.writeRecord(desc, 3, "KD_SKIN", (byte) 4);
							if (error == null) error = store.writeRecord(buffer, 4, "KD_SKIN", (byte) 4);
							// The state byte is set to 1 only after the path, description and
							// image records were all written. If any write fails, the state stays
							// 0 and the saved skin is skipped on the next start, even though the
							// skin is already applied now.
							s[0] = 1;
							if (error == null) error = store.writeRecord(s, 1, "KD_SKIN", (byte) 4);

						} else {
							// On a parse error, currentPath is cleared and host is asked to load
							// with no name and saved = false. The parse error is still returned.
							host.currentPath = null;
							host.loadSkin(null, false);
						}
					} else {
						error = "Invalid image";
					}
				} else {
					error = "Files not exists";
				}
				skin.close();
				skinimg.close();
			} catch (Exception e) {
				// Any exception while opening, reading or saving replaces earlier error text.
				// Errors while closing are ignored.
				error = "FileConnection: " + e.getMessage();
				try {
					skin.close();
					skinimg.close();
				} catch (Exception ex) {
				}
			}
		}
		return error;
	}

	/**
	 * Apply all skin tags.
	 *
	 * @param desc    n byte array with tag/value pairs
	 * @param mainimg    the image to crop imagematerial
	 * @return a string with error ('s) or <code>null</code>
	 */
	private String parseSkin(byte[] desc, Image mainimg) {
		String errorlist = null;

		char c;

		if (desc != null & mainimg != null) {
			StringBuffer src;
			String content;
			try {
				// The description must start with the text "kdskin". Bytes are decoded with the
				// platform default encoding.
				if ((content = new String(desc)).startsWith("kdskin"))    // Check the file signature
				{
					// Separate the content in the following structure: <tag value><...><tag value><...>
					src = new StringBuffer(content);
					int len = src.length();
					for (int i = 0; i < len; i++) {
						// Text outside <...> pairs is ignored. Each complete <tag value> is passed
						// to parseTag in file order, so a later tag with the same name overrides
						// an earlier one.
						if ((c = src.charAt(i)) == '<')    // <
						{
							int start = ++i;
							while (((i < len) & ((c = src.charAt(i)) != '>')))    // >
							{
								if (src.charAt(i) == '<')    // <
								{
									// A '<' inside an open tag stops scanning with "Invalid
									// tagformat". Nothing is then applied to the screens, although
									// tags read before it stay stored in the fields.
									src = null;
									errorlist = "Invalid tagformat";
									i = len;
									break;
								}

								i++;
							}
							// An unterminated last tag is dropped without an error.
							if (i < len)    // Complete tag found
							{
								content = src.toString().substring(start, i);
								parseTag(content, mainimg);
							}
						}
					}
				} else {
					return "Invalid fileformat";
				}
			} catch (Exception e) {
				// Any exception while reading or storing tags ends with this message, and nothing
				// is applied.
				return "Error readtags";
			}

			// Apply the material
			Image newbkg;

			if (errorlist == null) {
				// PlayerMain.rotated must be set before any computePosition call below, because
				// computePosition reads it to choose the screen axis.
				PlayerMain.rotated = rotated;
				int w, h;
				// With rotation, width and height are swapped: a 240x320 screen gives a 320x240
				// background.
				if (!rotated) {
					w = PlayerMain.screenWidth;
					h = PlayerMain.screenHeight;
				} else {
					w = PlayerMain.screenHeight;
					h = PlayerMain.screenWidth;
				}
				if (((newbkg = Image.createImage(w, h)) != null) & (background != null)) {
					Graphics g = newbkg.getGraphics();
					int ww = background.getWidth();
					int wh = background.getHeight();

					// Draw tiled background
					if (!rotated) {
						w = PlayerMain.screenWidth / ww;
						h = PlayerMain.screenHeight;
					} else {
						w = PlayerMain.screenHeight / ww;
						h = PlayerMain.screenWidth;
					}
					h = h / wh;
					// The loops run with <= so one extra column and row covers the remainder. A 50
					// px tile on a 240 px wide screen gives 240 / 50 = 4, so five columns cover
					// 250 px and the last one is clipped.
					for (int ix = 0; ix <= w; ix++) {
						for (int iy = 0; iy <= h; iy++) {
							g.drawImage(background, ix * ww, iy * wh, 0);
						}
					}

					// Draw border
					if (borderColor != null && borderColor[0] != -1) {
						// The border is drawn only when a border tag was read and its first value
						// is not -1. The rectangle is one pixel smaller than the image so all four
						// edges stay visible.
						g.setColor(borderColor[0], borderColor[1], borderColor[2]);
						g.drawRect(0, 0, newbkg.getWidth() - 1, newbkg.getHeight() - 1);
					}
					String[] s;
					if (bar != null) {
						s = splitFields(barPos, 4);
						// Bar and title are drawn into the background image itself and then
						// released. The bar goes first, so the title is drawn over it.
						g.drawImage(bar, computePosition(bar.getWidth(), s, true), computePosition(bar.getHeight(), s, false), 0);
						bar = null;
						barPos = null;
					}

					// Draw title
					if (title != null) {
						s = splitFields(titlePos, 4);
						g.drawImage(title, computePosition(title.getWidth(), s, true), computePosition(title.getHeight(), s, false), 0);
						title = null;
						titlePos = null;
					}

					// Set new player background
					host.playerScreen.background = null;
					host.playerScreen.background = newbkg;

					// Free memory
					background = null;
					borderColor = null;
				}

				// Set play frames
				if ((play1 != null) & (playPos != null)) {
					String[] s = splitFields(playPos, 4);
					host.playerScreen.playIndicator.setImages(play1, play2);
					host.playerScreen.playIndicator.setPosition(computePosition(play1.getWidth(), s, true), computePosition(play1.getHeight(), s, false));
				}
				play1 = null;
				play2 = null;
				playPos = null;


				// Set back frames
				if ((back1 != null) & (backPos != null)) {
					String[] s = splitFields(backPos, 4);
					host.playerScreen.backIndicator.setImages(back1, back2);
					host.playerScreen.backIndicator.setPosition(computePosition(back1.getWidth(), s, true), computePosition(back1.getHeight(), s, false));
				}

				// Free memory
				back1 = null;
				back2 = null;
				backPos = null;

				// Set next frames
				if ((next1 != null) & (nextPos != null)) {
					String[] s = splitFields(nextPos, 4);
					host.playerScreen.nextIndicator.setImages(next1, next2);
					host.playerScreen.nextIndicator.setPosition(computePosition(next1.getWidth(), s, true), computePosition(next1.getHeight(), s, false));
				}

				// Free memory
				next1 = null;
				next2 = null;
				nextPos = null;

				// Set posbar frames
				if (posbar1 != null) {
					String[] s;
					// posbar_pos has six fields: vertical anchor, horizontal anchor, x, y, start
					// offset, fill mode. A missing or non-numeric start offset or fill mode
					// becomes 0. Without posbar_pos the bar is left unchanged, but the images are
					// still dropped.
					if ((s = splitFields(posbarPos, 6)) != null) {
						// Number of frames
						byte fillMode;
						try {
							fillMode = Byte.parseByte(s[5]);
						} catch (Exception e) {
							fillMode = 0;
						}
						int startOffset;
						try {
							startOffset = Integer.parseInt(s[4]);
						} catch (Exception e) {
							startOffset = 0;
						}
						short x, y;
						x = computePosition(posbar1.getWidth(), s, true);
						y = computePosition(posbar1.getHeight(), s, false);
						Image scaled;
						try{
                                                    // The part of the current player background behind
                                                    // the bar is cut out and passed as the first image.
                                                    // If that region does not fit inside the background,
                                                    // createImage throws and posbar1 itself is used.
                                                    // This relies on the new background having been
                                                    // assigned above.
                                                    scaled=Image.createImage(host.playerScreen.background, x, y, posbar1.getWidth(), posbar1.getHeight(), Sprite.TRANS_NONE);
   						}catch(Exception e){
						   scaled = posbar1;
						}

						host.playerScreen.positionBar.setImages(scaled, posbar1, posbar2, fillMode);
						host.playerScreen.positionBar.setPosition(x, y);
						host.playerScreen.positionBar.setStartOffset(startOffset);
					}
					posbarPos=null;
					posbar1 = null;
					posbar2 = null;
				}


				// Set sound frames
				if (sound1 != null) {
					String[] s;
					// Same six-field layout and defaults as posbar_pos.
					if ((s = splitFields(soundPos, 6)) != null) {
						short x, y;
						byte fillMode;
						int startOffset;
						try {
							fillMode = Byte.parseByte(s[5]);
						} catch (Exception e) {
							fillMode = 0;
						}
						try {
							startOffset = Integer.parseInt(s[4]);
						} catch (Exception e) {
							startOffset = 0;
						}
						x = computePosition(sound1.getWidth(), s, true);
						y = computePosition(sound1.getHeight(), s, false);
						Image scaled;
                        try{
                            scaled=Image.createImage(host.playerScreen.background, x, y, sound1.getWidth(), sound1.getHeight(), Sprite.TRANS_NONE);
   						}catch(Exception e){
						   scaled = sound1;
						}
						host.playerScreen.volumeBar.setImages(scaled, sound1, sound2, fillMode);
						host.playerScreen.volumeBar.setPosition(x, y);
						host.playerScreen.volumeBar.setStartOffset(startOffset);
					}
					soundPos=null;
					sound1 = null;
					sound2 = null;
				}

				// Set shuffle frames
				String[] s = splitFields(shufflePos, 4);
				if (shuffle != null) {
					try {
						host.playerScreen.shuffleSprite = null;
						// The shuffle strip holds 4 frames side by side, so a 100 px wide strip
						// gives 25 px frames. Sprite throws when the image width is not a multiple
						// of the frame width. The null assignment above ensures no sprite from an
						// earlier skin survives such a failure.
						host.playerScreen.shuffleSprite = new Sprite(shuffle, (shuffle.getWidth() / 4), shuffle.getHeight());
						host.playerScreen.shuffleSprite.setPosition(computePosition(shuffle.getWidth() / 4, s, true), computePosition(shuffle.getHeight(), s, false));
					} catch (Exception e) {
					}    // Invalid skin image, no sprite

					// Free image
					shuffle = null;

					// Set states
					try {
						if (host.playerScreen.shuffleSprite != null) {
							if (host.playlistPlayer.shuffle) {
								// Frame 2 shows shuffle on; otherwise the new sprite stays on
								// frame 0. Errors reading the player state are ignored.
								host.playerScreen.shuffleSprite.setFrame(2);
							}
						}
					} catch (Exception e) {
					}    // Ignored
				}

				// Free string
				shufflePos = null;

				// Set repeat frames
				s = splitFields(repeatPos, 4);
				if (repeat != null) {
					try {
						host.playerScreen.repeatSprite = null;
						// The repeat strip holds 6 frames side by side: a 120 px strip gives 20 px
						// frames. The same Sprite rule and null reset apply as for shuffle.
						host.playerScreen.repeatSprite = new Sprite(repeat, (repeat.getWidth() / 6), repeat.getHeight());
						host.playerScreen.repeatSprite.setPosition(computePosition(repeat.getWidth() / 6, s, true), computePosition(repeat.getHeight(), s, false));
					} catch (Exception e) {
					}    // Invalid skin image, no sprite

					// Free image
					repeat = null;

					// Set states
					try {
						if (host.playerScreen.repeatSprite != null) {
							if (host.playlistPlayer.repeatMode == 2) {
								// Repeat mode 2 selects frame 2, mode 3 selects frame 4, and any
								// other mode leaves frame 0.
								host.playerScreen.repeatSprite.setFrame(2);
							} else if (host.playlistPlayer.repeatMode == 3) {
								host.playerScreen.repeatSprite.setFrame(4);
							}
						}
					} catch (Exception e) {
					}    // Ignored
				}

				// Free string
				repeatPos = null;

				// Set key-indicator-images
				if ((keyPos != null) & (key != null)) {
					s = splitFields(keyPos, 4);
					host.playerScreen.keyLockIndicator.setImages(null,key);
					host.playerScreen.keyLockIndicator.setPosition(computePosition(key.getWidth(), s, true), computePosition(key.getHeight(), s, false));
				}

				// Free memory
				key = null;
				keyPos = null;

				// Set album cover
				if (albumArt != null) {
					s = splitFields(albumArtPos, 4);
					host.playerScreen.albumArt.setImage(albumArt);
					host.playerScreen.albumArt.setPosition(computePosition(albumArt.getWidth(), s, true), computePosition(albumArt.getHeight(), s, false));
					albumArt = null;
					albumArtPos = null;
				}

				// Set bottom offset
				host.playerScreen.bottomOffset = softPlayer;

				// Apply softkey texts and fonts
				if (menuText != null) host.playerScreen.leftSoftLabel.parseLayout(menuText);
				if (softLFont != null) {
					host.playerScreen.leftSoftLabel.setFont(softLFont);
					host.menuScreen.bottomLeftLabel.setFont(softLFont);
				}

				// Apply softkey texts and fonts
				if (playText != null) host.playerScreen.centerSoftLabel.parseLayout(playText);
				if (softCFont != null) {
					host.playerScreen.centerSoftLabel.setFont(softCFont);
					host.menuScreen.bottomCenterLabel.setFont(softCFont);
				}

				// Apply softkey texts and fonts
				if (stopText != null) host.playerScreen.rightSoftLabel.parseLayout(stopText);
				if (softRFont != null) {
					host.playerScreen.rightSoftLabel.setFont(softRFont);
					host.menuScreen.bottomRightLabel.setFont(softRFont);
				}

				// Apply label texts and fonts
				if (mediaTimeText != null) host.playerScreen.positionLabel.parseLayout(mediaTimeText);
				if (mediaTimeFont != null) host.playerScreen.positionLabel.setFont(mediaTimeFont);

				// Apply label texts and fonts
				if (durationText != null) host.playerScreen.durationLabel.parseLayout(durationText);
				if (durationFont != null) host.playerScreen.durationLabel.setFont(durationFont);

				// Apply label texts and fonts
				if (indexText != null) host.playerScreen.counterLabel.parseLayout(indexText);
				if (indexFont != null) host.playerScreen.counterLabel.setFont(indexFont);

				// Set labelitems on screen
				if (artistText != null) host.playerScreen.artistLabel.parseLayout(artistText);
				if (artistFont != null) host.playerScreen.artistLabel.setFont(artistFont);

				// Set labelitems on screen
				if (titleText != null) host.playerScreen.titleLabel.parseLayout(titleText);
				if (titleFont != null) host.playerScreen.titleLabel.setFont(titleFont);

				// Set labelitems on screen
				if (albumText != null) host.playerScreen.albumLabel.parseLayout(albumText);
				if (albumFont != null) host.playerScreen.albumLabel.setFont(albumFont);

				// Set labelitems on screen
				if (fileText != null) host.playerScreen.fileNameLabel.parseLayout(fileText);
				if (fileFont != null) host.playerScreen.fileNameLabel.setFont(fileFont);

				// Adjust labels
				host.menuScreen.layoutForOrientation(rotated);

				// Set new menu background
				if (background2 != null) {
				    
					// The tiles and bars are drawn onto the existing menu background image, so
					// that image must be mutable; its size is not changed. menuY and bottomMargin
					// are recomputed only when bkgnd2 is given.
					Graphics g = host.menuScreen.background.getGraphics();
					int ww = background2.getWidth();
					int wh = background2.getHeight();

					// Draw tiled background
					if (!rotated) {
						w = PlayerMain.screenWidth / ww;
						h = PlayerMain.screenHeight;
					} else {
						w = PlayerMain.screenHeight / ww;
						h = PlayerMain.screenWidth;
					}
					h = h / wh;
					for (int ix = 0; ix <= w; ix++) {
						for (int iy = 0; iy <= h; iy++) {
							g.drawImage(background2, ix * ww, iy * wh, 0);
						}
					}

					// Without a menu_top_c piece the top bar height defaults to 5.
					int menuTopH = 5;

					// Draw middle of top-bar
					if (menuTopC != null) {
						ww = menuTopC.getWidth();
						w = host.menuScreen.background.getWidth() / ww;
						for (int ix = 0; ix <= w; ix++) {
							g.drawImage(menuTopC, ix * ww, 0, 0);
						}
						menuTopH = menuTopC.getHeight();
					}

					// Draw left edge of top-bar
					if (menuTopL != null) {
						g.drawImage(menuTopL, 0, 0, 0);
						menuTopH = Math.max(menuTopH, menuTopL.getHeight());
					}

					// Draw right edge of top-bar
					if (menuTopR != null) {
						g.drawImage(menuTopR, host.menuScreen.background.getWidth() - menuTopR.getWidth(), 0, 0);
						menuTopH = Math.max(menuTopH, menuTopR.getHeight());
					}
					// The list starts 3 pixels below the tallest top piece: pieces 18, 20 and 18
					// high give menuY 23.
					host.menuScreen.menuY = (short) (menuTopH + 3);

					int menuBotH = 0;
					h = host.menuScreen.background.getHeight();

					// Draw middle of bottom-bar
					if (menuBotC != null) {
						ww = menuBotC.getWidth();
						w = host.menuScreen.background.getWidth() / ww;
						for (int ix = 0; ix <= w; ix++) {
							g.drawImage(menuBotC, ix * ww, h - menuBotC.getHeight(), 0);
						}
						menuBotH = menuBotC.getHeight();
					}

					// Draw left edge of bottom-bar
					if (menuBotL != null) {
						g.drawImage(menuBotL, 0, h - menuBotL.getHeight(), 0);
						menuBotH = Math.max(menuBotH, menuBotL.getHeight());
					}

					// Draw right edge of bottom-bar
					if (menuBotR != null) {
						g.drawImage(menuBotR, host.menuScreen.background.getWidth() - menuBotR.getWidth(), h - menuBotR.getHeight(), 0);
						menuBotH = Math.max(menuBotH, menuBotR.getHeight());
					}
					// The margin is the tallest bottom piece plus 3; with no bottom pieces it is
					// 3.
					host.menuScreen.bottomMargin = (short) (menuBotH + 3);

					// Free memory
					background2 = null;
					menuTopL = null;
					menuTopC = null;
					menuTopR = null;
					menuBotL = null;
					menuBotC = null;
					menuBotR = null;
				}

				// Regenerate the Selection-Backgound
				Image menuSel;
				// The selection bar is rebuilt only when all three pieces are present. Otherwise
				// the list keeps its previous selection background.
				boolean cresult = ((menuSelL != null) & (menuSelC != null) & (menuSelR != null));
				if (cresult) {
                    int leftHeight = menuSelL.getHeight();
					int centerHeight = menuSelC.getHeight();
					int rightHeight = menuSelR.getHeight();
					int hint = leftHeight;
					hint = Math.max(hint, centerHeight);
					hint = Math.max(hint, rightHeight);
					// The width is the menu width minus 7 and the height is the tallest of the
					// three pieces: on a 240 px menu the bar is 233 px wide.
					if ((menuSel = Image.createImage(host.menuScreen.background.getWidth() - 7, hint)) != null) {
                        Graphics g = menuSel.getGraphics();
						int ww = menuSelC.getWidth();

						// Tiled center of menuselection
						int wi = menuSel.getWidth() / ww;
						for (int wii = 0; wii <= wi; wii++)
						{
							g.drawImage(menuSelC, wii * ww, 0, 0);
						}

						// Left and right edge of menuselection
						g.drawImage(menuSelL, 0, 0, 0);
                        g.drawImage(menuSelR, menuSel.getWidth() - menuSelR.getWidth(), 0, 0);
					}

					// Apply new menuselection
					host.menuScreen.menuList.setBackground(menuSel);

					// Free memory
					menuSelR = null;
					menuSelC = null;
					menuSelL = null;
				}

				// Set size of the menu lists
				host.menuScreen.menuList.setSize(host.menuScreen.background.getWidth() - 7, host.menuScreen.background.getHeight() - host.menuScreen.menuY - host.menuScreen.bottomMargin);
				host.menuScreen.textPanel.setSize(host.menuScreen.background.getWidth() - 7, host.menuScreen.background.getHeight() - host.menuScreen.menuY - host.menuScreen.bottomMargin);

				// Split menu-text-font: {font, color1, color2, color3, highlightcolor1, highlightcolor2, highlightcolor3}
				if (menuTextFont != null) {
					// menu_text_font holds seven fields: font number, normal R,G,B and highlight
					// R,G,B. A bad font number gives font 0. A bad value in either color triple
					// makes that whole triple white.
					s = splitFields(menuTextFont, 7);
					byte fo = 0;
					try {
						fo = Byte.parseByte(s[0]);
					} catch (Exception e) {
					}
					host.menuScreen.menuList.setFont(fo);
					try {
						host.menuScreen.menuList.setNormalColor(Short.parseShort(s[1]), Short.parseShort(s[2]), Short.parseShort(s[3]));
						host.menuScreen.textPanel.setNormalColor(Short.parseShort(s[1]), Short.parseShort(s[2]), Short.parseShort(s[3]));
					} catch (Exception e) {
						host.menuScreen.menuList.setNormalColor(255, 255, 255);
						host.menuScreen.textPanel.setNormalColor(255, 255, 255);
					}
					try {
						host.menuScreen.menuList.setHighlightColor(Short.parseShort(s[4]), Short.parseShort(s[5]), Short.parseShort(s[6]));
						host.menuScreen.captionLabel.setColor(Short.parseShort(s[4]), Short.parseShort(s[5]), Short.parseShort(s[6]));
						host.menuScreen.valueLabel.setColor(Short.parseShort(s[4]), Short.parseShort(s[5]), Short.parseShort(s[6]));
					} catch (Exception e) {
						host.menuScreen.menuList.setHighlightColor(255, 255, 255);
						host.menuScreen.captionLabel.setColor(255, 255, 255);
						host.menuScreen.valueLabel.setColor(255, 255, 255);
					}
				}

				// Split menu-caption: {color1, color2, color3}
				if (menuCaption != null) {
					short[] sho = null;
					sho = parseShorts(menuCaption, 3);
					host.menuScreen.topLeftLabel.setColor(sho[0], sho[1], sho[2]);
				}

				// Split menu-time: {color1, color2, color3}
				if (menuTime != null) {
					short[] sho = null;
					sho = parseShorts(menuTime, 3);
					host.menuScreen.topRightLabel.setColor(sho[0], sho[1], sho[2]);
				}

				// Split menu-msg-bkgnd: {color1, color2, color3}
				if (menuMsgBkgnd != null) {
					short[] sho = null;
					sho = parseShorts(menuMsgBkgnd, 3);
					host.menuScreen.captionColor = sho;
				}

				// Apply popup-image
				host.menuScreen.overlayImage = wait;
				if (wait != null) {
					if (!rotated) {
						// Centered on the screen, with swapped axes when rotated: a 100x40 image
						// on 240x320 lands at (70, 140).
						host.menuScreen.overlayX = (short) ((PlayerMain.screenWidth - wait.getWidth()) / 2);
						host.menuScreen.overlayY = (short) ((PlayerMain.screenHeight - wait.getHeight()) / 2);
					} else {
						host.menuScreen.overlayX = (short) ((PlayerMain.screenHeight - wait.getWidth()) / 2);
						host.menuScreen.overlayY = (short) ((PlayerMain.screenWidth - wait.getHeight()) / 2);
					}

					// Free memory
					wait = null;
				}

				// Split softkey-color-values: {color1, color2, color3}
				if (softText1 != null) {
					short[] sho = null;
					sho = parseShorts(softText1, 3);
					host.commandBar.setTextColor(sho[0], sho[1], sho[2]);
				}
				if (softBorder1 != null) {
					short[] sho = null;
					sho = parseShorts(softBorder1, 3);
					host.commandBar.setBorderColor(sho[0], sho[1], sho[2]);
				}
				if (softText3 != null) {
					short[] sho = null;
					sho = parseShorts(softText3, 3);
					host.commandBar.setBackColor(sho[0], sho[1], sho[2]);
				}
				if (softSelText4 != null) {
					short[] sho = null;
					sho = parseShorts(softSelText4, 3);
					host.commandBar.setHighlightColor(sho[0], sho[1], sho[2]);
				}
    			
				// Add softkey-gradient color-values: {colorA1, colorA2, colorA3}, {colorB1, colorB2, colorB3}
				if ((softText2 != null) & (softBorder1 != null)) {
					short[] s1 = parseShorts(softBorder1, 3);
					short[] s2 = parseShorts(softText2, 3);
					host.commandBar.buildButtonImage(s2[0], s2[1], s2[2], s1[0], s1[1], s1[2]);
				}
			}
			// Reclaims the images and strings released above.
			System.gc();
		} else {
			errorlist = "Error readtags #2";
		}

		return errorlist;
	}

	// Parse a single tag/value pair.
	private void parseTag(String desc, Image mainimg) {
		if (desc != null) {
			String name;
			StringBuffer value, content;

			// Separate the tag and it's value
			if ((name = desc.trim()).length() >= 3) // minimum length of a tag entry
			{
				int i = 0;
				char c;
				int len = name.length();

				// Fill the tag-variable
				content = new StringBuffer();
				while (((i < len) && ((c = name.charAt(i)) != ' ')))    // space
				{
					content.append(c);
					i++;
				}

				// Fill the value-variable
				i++;    // Jump over the space, first element in value
				value = new StringBuffer();
				while ((i < len)) {
					value.append(name.charAt(i));
					i++;
				}

				// Parse material
				applyTag(content.toString(), value, mainimg);
			}

			// Free memory
			desc = null;
			name = null;
			value = null;
			content = null;
		}
	}

	// Store the value of a single tag.
	private void applyTag(String t, StringBuffer v, Image mainimg) {
		if (t != null) {
			if (t.length() >= 1) {
				if (v != null) {
					if (v.length() >= 1) {
						// Tag names are compared case-sensitively, and unknown names are ignored.
						// Values stay in the fields until a later skin sets them again, so a tag
						// missing from a later skin keeps the earlier value.
						if (t.compareTo("rot") == 0)
						{
                            // Any value of exactly four characters (for example "true") turns
                            // rotation on; any other length turns it off.
                            rotated = v.length() == 4;
							return;
						}
						if (t.compareTo("border") == 0)
						{
							short[] sleft;

							borderColor = null;
							sleft = parseShorts(v.toString(), 3);
							borderColor = sleft;

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("bkgnd1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							background = null;
							// Image tags take four numbers: left, top, right, bottom inside the
							// kdi image, with right and bottom inclusive.
							background = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("title") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							title = null;
							title = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("title_pos") == 0) {
							titlePos = null;
							titlePos = v.toString();
							return;
						}
						if (t.compareTo("bar") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							bar = null;
							bar = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("bar_pos") == 0) {
							barPos = null;
							barPos = v.toString();
							return;
						}
						if (t.compareTo("back1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							back1 = null;
							back1 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("back2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							back2 = null;
							back2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("back_pos") == 0) {
							backPos = v.toString();
							return;
						}
						if (t.compareTo("play1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							play1 = null;
							play1 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("play2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							play2 = null;
							play2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("play_pos") == 0) {
							playPos = v.toString();
							return;
						}
						if (t.compareTo("next1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							next1 = null;
							next1 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("next2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							next2 = null;
							next2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("next_pos") == 0) {
							nextPos = v.toString();
							return;
						}
						if (t.compareTo("posbar1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							posbar1 = null;
							posbar1 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("posbar2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							posbar2 = null;
							posbar2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("posbar_pos") == 0) {
							posbarPos = v.toString();
							return;
						}
						if (t.compareTo("sound1") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							sound1 = null;
							sound1 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("sound2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							sound2 = null;
							sound2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("sound_pos") == 0) {
							soundPos = v.toString();
							return;
						}
						if (t.compareTo("albumart") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							albumArt = null;
							albumArt = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("albumart_pos") == 0) {
							albumArtPos = null;
							albumArtPos = v.toString();
							return;
						}
						if (t.compareTo("shuff") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							shuffle = null;
							shuffle = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("shuff_pos") == 0) {
							shufflePos = null;
							shufflePos = v.toString();
							return;
						}
						if (t.compareTo("repeat") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							repeat = null;
							repeat = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("repeat_pos") == 0) {
							repeatPos = null;
							repeatPos = v.toString();
							return;
						}
						if (t.compareTo("key") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							key = null;
							key = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("key_pos") == 0) {
							keyPos = null;
							keyPos = v.toString();
							return;
						}
						if (t.compareTo("bkgnd2") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							background2 = null;
							background2 = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_top_l") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuTopL = null;
							menuTopL = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_top_c") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuTopC = null;
							menuTopC = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_top_r") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuTopR = null;
							menuTopR = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_bot_l") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuBotL = null;
							menuBotL = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_bot_c") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuBotC = null;
							menuBotC = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_bot_r") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuBotR = null;
							menuBotR = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_sel_l") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuSelL = null;
							menuSelL = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_sel_c") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuSelC = null;
							menuSelC = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_sel_r") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							menuSelR = null;
							menuSelR = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;
						}
						if (t.compareTo("menu_text_font") == 0) {
							menuTextFont = null;
							menuTextFont = v.toString();
							return;
						}
						if (t.compareTo("menu_caption") == 0) {
							menuCaption = null;
							menuCaption = v.toString();
							return;
						}
						if (t.compareTo("menu_time") == 0) {
							menuTime = null;
							menuTime = v.toString();
							return;
						}
						if (t.compareTo("menu_msg_bkgnd") == 0) {
							menuMsgBkgnd = null;
							menuMsgBkgnd = v.toString();
							return;
						}
						if (t.compareTo("wait") == 0) {
							short[] sleft;

							sleft = parseShorts(v.toString(), 4);
							wait = null;
							wait = cropImage(mainimg, sleft);

							// Free memory
							sleft = null;

							return;

						}
						if (t.compareTo("menu_text") == 0) {
							menuText = null;
							menuText = v.toString();
							return;
						}
						if (t.compareTo("softL_font") == 0) {
							softLFont = null;
							softLFont = v.toString();
							return;
						}
						if (t.compareTo("play_text") == 0) {
							playText = null;
							playText = v.toString();
							return;
						}
						if (t.compareTo("softC_font") == 0) {
							softCFont = null;
							softCFont = v.toString();
							return;
						}
						if (t.compareTo("stop_text") == 0) {
							stopText = null;
							stopText = v.toString();
							return;
						}
						if (t.compareTo("softR_font") == 0) {
							softRFont = null;
							softRFont = v.toString();
							return;
						}
						if (t.compareTo("mediatime_text") == 0) {
							mediaTimeText = null;
							mediaTimeText = v.toString();
							return;
						}
						if (t.compareTo("mediatime_font") == 0) {
							mediaTimeFont = null;
							mediaTimeFont = v.toString();
							return;
						}
						if (t.compareTo("duration_text") == 0) {
							durationText = null;
							durationText = v.toString();
							return;
						}
						if (t.compareTo("duration_font") == 0) {
							durationFont = null;
							durationFont = v.toString();
							return;
						}
						if (t.compareTo("artist_text") == 0) {
							artistText = null;
							artistText = v.toString();
							return;
						}
						if (t.compareTo("artist_font") == 0) {
							artistFont = null;
							artistFont = v.toString();
							return;
						}
						if (t.compareTo("title_text") == 0) {
							titleText = null;
							titleText = v.toString();
							return;
						}
						if (t.compareTo("title_font") == 0) {
							titleFont = null;
							titleFont = v.toString();
							return;
						}
						if (t.compareTo("album_text") == 0) {
							albumText = null;
							albumText = v.toString();
							return;
						}
						if (t.compareTo("album_font") == 0) {
							albumFont = null;
							albumFont = v.toString();
							return;
						}
						if (t.compareTo("file_text") == 0) {
							fileText = null;
							fileText = v.toString();
							return;
						}
						if (t.compareTo("file_font") == 0) {
							fileFont = null;
							fileFont = v.toString();
							return;
						}
						if (t.compareTo("index_text") == 0) {
							indexText = null;
							indexText = v.toString();
							return;
						}
						if (t.compareTo("index_font") == 0) {
							indexFont = null;
							indexFont = v.toString();
							return;
						}
						if (t.compareTo("soft_text1") == 0) {
							softText1 = null;
							softText1 = v.toString();
							return;
						}
						if (t.compareTo("soft_text2") == 0) {
							softText2 = null;
							softText2 = v.toString();
							return;
						}
						if (t.compareTo("soft_text3") == 0) {
							softText3 = null;
							softText3 = v.toString();
							return;
						}
						if (t.compareTo("soft_sel_text4") == 0) {
							softSelText4 = null;
							softSelText4 = v.toString();
							return;
						}
						if (t.compareTo("soft_border1") == 0) {
							softBorder1 = null;
							softBorder1 = v.toString();
							return;
						}
						// soft_border2 is accepted, but its value is not used.
						if (t.compareTo("soft_border2") == 0)
						{
                            String s = v.toString();
							return;
						}
						if (t.compareTo("soft_player") == 0) {
							// An unparsable soft_player value leaves the bottom offset at 0.
							// Without the tag, the value from an earlier skin remains.
							softPlayer = 0;
							try {
								softPlayer = Short.parseShort(v.toString());
							} catch (Exception e) {
								return;
							}
							return;
						}
					}
				}
			}
		}
	}

	// Parse a comma separated string and return q shorts.
	// Missing or invalid values are 0 (zero).
	private static short[] parseShorts(String s, int q) {
		// Values are separated by commas, without spaces, and the last field runs to the end of
		// the string. "10,20,30" gives {10, 20, 30}, "10,,30" gives {10, 0, 30}, and " 20" gives 0
		// because of the space. Values past q are ignored and missing ones stay 0.
		short[] ret = new short[q];
		for (byte b=0;b<q;b++) {
			ret[b] = 0;
		}
		if (s == null) {
			return ret;
		}
		short len = (short) s.length();
		int tl0 = 0;
		byte c0 = 0;

		// Parse comma separated values
		for (short i = 0; ((c0 < q) & (i < len)); i++) {
			if (((s.charAt(i) == ',') | (i == (len - 1)))) {
				try {
					// Stepping past the last character lets substring include it when no comma
					// follows.
					if (i == (len - 1)) {
						i++;
					}
					ret[c0] = Short.parseShort(s.substring(tl0, i));
				} catch (Exception e) {
					ret[c0] = 0;
				}
				c0++;
				tl0 = (i + 1);
			}
		}
		return ret;
	}

	/**
	 * Splits a comma separated string into a string-array for position-indicators
	 *
	 * @param s The label to edit
	 * @param c The number of expected fields
	 * @return A String array with the values, missing elements stay empty; <code>null</code> if <code>s</code> is null or <code>c</code> is not positive
	 */
	public static String[] splitFields(String s, int c) {
		if (s == null) {
			return null;
		}
		if (c > 0) {
			// Works like parseShorts but keeps the strings: "B,R,4,6" with c = 4 gives
			// {"B","R","4","6"}. Missing fields stay "".
			String[] sleft = new String[c];
			for (int c1 = 0; c1 < c; c1++) {
				sleft[c1] = "";
			}

			short len = (short) s.length();
			int tl0 = 0;
			byte c0 = 0;

			// Parse comma separated values
			for (short i = 0; ((c0 < c) & (i < len)); i++) {
				if ((s.charAt(i) == ',') | (i == (len - 1))) {
					try {
						if (i == (len - 1)) {
							i++;
						}
						sleft[c0] = s.substring(tl0, i);
					} catch (Exception e) {
						sleft[c0] = "";
					}
					c0++;
					tl0 = (i + 1);
				}
			}
			return sleft;
		}
		return null;
	}

	/**
	 * Copies and crops an parsed image to an new one.
	 *
	 * @param img The src image to be cropped
	 * @param s   The short array holding the crop parameters (left, top, right, bottom)
	 * @return The cropped image, or <code>null</code> on error
	 */
	private static Image cropImage(Image img, short s[]) {
		if (img == null)
		{
			return null;
		}
		if (s == null)
		{
			return null;
		}
		if (s.length < 4)
		{
			return null;
		}

		try
		{
			// Right and bottom are inclusive: 10,20,59,39 cuts a 50x20 region at (10,20). A region
			// outside the source makes createImage throw, and null is returned.
			return Image.createImage(img, s[0], s[1], s[2] - s[0] + 1, s[3] - s[1] + 1, Sprite.TRANS_NONE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Get the position-value to apply an image or label.
	 *
	 * @param s the size of the element to be positioned
	 * @param values the parsed position string
	 * @param horizontal true for left position
	 * @return The short value
	 */
	private static short computePosition(int s, String[] values, boolean horizontal) {
		// Compute position values
		if (values == null)
		{
			return (short) 0;
		}
		if (values.length < 4)
		{
			return (short) 0;
		}
		// The four fields are vertical anchor, horizontal anchor, x offset and y offset.
		for (int i = 0; i < 4; i++)
		{
			if (values[i] == null)
			{
				return (short) 0;
			}
		}
		short pos;

		// Parse number value
		try
		{
			// A non-numeric offset becomes 0, but the anchor is still applied.
			if (horizontal)
			{
				pos = Short.parseShort(values[2]);
			}
			else
			{
				pos = Short.parseShort(values[3]);
			}
		}
		catch (Exception e)
		{
			pos = 0;
		}

		// Get absolute position of number
		if (horizontal)
		{
			// "C" centers horizontally and adds the offset: a 40 px element on a 240 px screen
			// with offset 5 lands at 105. "R" measures from the right edge: 240 - 40 - 5 = 195.
			// Any other value measures from the left edge.
			if (values[1].compareTo("C") == 0)
			{
				if (!PlayerMain.rotated)
				{
					pos = (short) ((PlayerMain.screenWidth - s) / 2 + pos);
				}
				else
				{
					pos = (short) ((PlayerMain.screenHeight - s) / 2 + pos);
				}
				return pos;
			}
			if (values[1].compareTo("R") == 0)
			{
				// Rotated screens use the swapped axis, here the screen height as width.
				int screenWidth = PlayerMain.rotated ? PlayerMain.screenHeight : PlayerMain.screenWidth;
				pos = (short) (screenWidth - s - pos);
				return pos;
			}
		}
		else
		{
			// "B" measures from the bottom: a 20 px element with offset 4 on a 320 px screen lands
			// at 296. Any other value measures from the top; there is no vertical centering.
			if (values[0].compareTo("B") == 0)
			{
				int screenHeight = PlayerMain.rotated ? PlayerMain.screenWidth : PlayerMain.screenHeight;
				pos = (short) (screenHeight - s - pos);
				return pos;
			}
		}

		return pos;
	}
}
