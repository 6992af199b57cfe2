/*
 * Runs a device screen through a fixed start-up sequence and then drives a screen engine built on
 * a Node. Each update call advances one phase step: a timed splash, a start menu that waits for
 * handleKey, a table-driven intro animation, six staged loading steps, and then per-frame screen
 * transitions. Those transitions load resources a little at a time and parse sprite definitions
 * out of the node's byte buffer. paint reads the same phase flags to draw whichever phase update
 * has reached. After the menu ends, handleKey and handleSoftKey forward input to the current
 * screen.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields form three groups. The phase flags are read by both update and paint. The images
 * belong to the splash, menu and intro phases. The rest is Node state for the running engine.
 */
public class DCLobe extends Screen {
    /**
     * Root node, built in loading step 3 and handed to nextNode once every step has run.
     */
    private Node engine;
    /**
     * The node that the loaded phase of update, paint and the key handlers work on; it is replaced
     * by nextNode at the start of the next loaded update call.
     */
    private Node currentNode;
    private Node nextNode;
    /**
     * Becomes true only after the last staged step; until then update stays in the loading branch.
     */
    private boolean loaded;
    /**
     * True during staged loading; paint then draws the step bar, and both key handlers ignore
     * input.
     */
    private boolean inProgress;
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0 and, while it is not -1, update overwrites it each frame with the current node's
     * progress; paint then draws a bar from it instead of the screen.
     */
    private int transitionTime;
    private Style fontPlain;
    private static Style fontBold;
    private Style fontSmall;
    /**
     * Milliseconds summed from deltaTime while the splash shows, compared against SPLASH_DURATION.
     */
    private int elapsedMs = 0;
    private static int SPLASH_DURATION = 2000;
    private boolean splashShowing = false;
    private boolean splashDone = false;
    private static int DEFAULT_DURATION = 40;
    /**
     * Row of frameTable that update sleeps on and paint draws; being static, it is shared by every
     * instance.
     */
    private static int frameIndex = 0;
    private Image iconImage;
    private Image logoImage;
    private Image backgroundImage;
    private Image splashImage;
    /**
     * Indexed by the image codes 0 to 5 held in frameTable rows.
     */
    private Image[] frames;
    private boolean menuShowing = false;
    private boolean started = false;
    private Image loadingImage;
    private boolean animating = false;
    private boolean animationDone = false;
    /**
     * Vertical pixel offsets from screen centre for ordinary image codes; for example offsets[0] =
     * 16 draws an image 16 px below centre.
     */
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * When the image code is 5, the paired value is a selector that paint matches against these
     * entries: tags[0] draws the icon, tags[1] draws frames[5], tags[2] draws the logo, and
     * tags[3] draws nothing.
     */
    private int[] tags;
    // each row: three (image, offset) pairs followed by the frame duration in ms
    private int[][] frameTable;

    /**
     * Fills the intro table from offsets, tags and DEFAULT_DURATION, so the rows hold concrete
     * numbers from construction on.
     */
    public DCLobe() {
        tags = new int[]{18, 15, -2, 0};
        // Example: the first row {2, 2, 0, 2, 1, 2, 500} draws frames[2], frames[0] and frames[1]
        // in the left, middle and right columns, each 2 px below centre, for 500 ms. A code of -1
        // leaves its column empty. Codes 3 and 4 are drawn in the left and right column whatever
        // their position in the row.
        frameTable = new int[][]{
            {2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
            {2, offsets[2], 0, offsets[2], 1, offsets[2], DEFAULT_DURATION},
            {2, offsets[1], 0, offsets[1], 1, offsets[1], DEFAULT_DURATION},
            {2, offsets[0], 0, offsets[0], 1, offsets[0], DEFAULT_DURATION, 2},
            {-1, tags[0], -1, tags[0], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[0], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[1], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[2], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[3], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[0], -1, tags[0], DEFAULT_DURATION},
            {-1, tags[0], 5, tags[1], 5, tags[0], DEFAULT_DURATION, 1},
            {-1, tags[0], 5, tags[2], 5, tags[1], DEFAULT_DURATION},
            {5, tags[0], 5, tags[3], 5, tags[2], DEFAULT_DURATION},
            {5, tags[2], 5, tags[1], 5, tags[0], DEFAULT_DURATION},
            {5, tags[3], 5, tags[2], 5, tags[1], DEFAULT_DURATION},
            {5, tags[0], 5, tags[3], 5, tags[2], DEFAULT_DURATION},
            {5, tags[1], 5, tags[0], 5, tags[3], DEFAULT_DURATION},
            {5, tags[2], 2, offsets[0], 5, tags[0], DEFAULT_DURATION},
            {5, tags[3], 2, offsets[1], 5, tags[1], DEFAULT_DURATION},
            {5, tags[0], 2, offsets[2], 5, tags[2], DEFAULT_DURATION},
            {5, tags[1], 2, offsets[3], 5, tags[3], DEFAULT_DURATION},
            {5, tags[2], 2, offsets[4], 5, tags[0], DEFAULT_DURATION},
            {5, tags[3], 2, offsets[5], 5, tags[1], DEFAULT_DURATION},
            {3, offsets[0], 2, offsets[6], 5, tags[2], DEFAULT_DURATION},
            {3, offsets[1], 2, offsets[6], 5, tags[3], DEFAULT_DURATION},
            {3, offsets[2], 2, offsets[6], 5, tags[0], DEFAULT_DURATION},
            {3, offsets[3], 2, offsets[6], 5, tags[1], DEFAULT_DURATION},
            {3, offsets[4], 2, offsets[6], 5, tags[2], DEFAULT_DURATION},
            {3, offsets[5], 2, offsets[6], 5, tags[3], DEFAULT_DURATION},
            {4, offsets[0], 2, offsets[6], 3, offsets[6], DEFAULT_DURATION},
            {4, offsets[1], 2, offsets[6], 3, offsets[6], DEFAULT_DURATION},
            {4, offsets[2], 2, offsets[6], 3, offsets[6], DEFAULT_DURATION},
            {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
        };
    }

    /**
     * Each call performs one step of the current phase and returns. Once the phases before it are
     * finished, control reaches the loading branch and then the engine branch below.
     */
    public final void update(int deltaTime) {
        try {
            // First call only: loads the splash image and a second image whose result is not kept,
            // then sets up text resources and commands before the splash starts timing.
            if (!splashDone && !splashShowing) {
                splashImage = Device.loadImage(262144);
                Device.loadImage(196608);
                splashShowing = true;
                initTextResources();
                registerCommands();
                return;
            }

            // The splash ends once the summed time exceeds 2000 ms. With deltaTime 50, the total
            // is exactly 2000 after 40 calls, so the 41st call (2050) ends it.
            if (splashShowing) {
                elapsedMs += deltaTime;
                if (elapsedMs > DCLobe.SPLASH_DURATION) {
                    splashShowing = false;
                    splashDone = true;
                }
                return;
            }

            // Loads the image that paint shows under the splash and adds two commands. The menu
            // then waits until handleKey sets started and clears menuShowing.
            if (!menuShowing && !started) {
                loadingImage = Device.loadImage(196610);
                menuShowing = true;
                Screen.addCommand(2, 1);
                Screen.addCommand(7, 3);
                return;
            }

            // Nothing advances while the menu waits for a key.
            if (menuShowing) {
                return;
            }

            // Frees memory before loading the intro images. If loading fails, a message is printed
            // and the animation still starts.
            if (!animating && !animationDone) {
                Device.freeMemory();
                try {
                    backgroundImage = Device.loadImage(196609);
                    frames = new Image[6];
                    frames[0] = Device.loadImage(327680);
                    frames[1] = Device.loadImage(327681);
                    frames[2] = Device.loadImage(327682);
                    frames[3] = Device.loadImage(393216);
                    frames[4] = Device.loadImage(458752);
                    frames[5] = Device.loadImage(524288);
                    iconImage = Device.loadImage(524289);
                    logoImage = Device.loadImage(524290);
                } catch (Exception e) {
                    System.out.println("there is a error when init gplus resource");
                }
                animating = true;
                animationDone = false;
                return;
            }

            if (animating) {
                // Blocks the calling thread for the current row's duration (element 6), then
                // advances one row. After the last row the animation is marked done, and the next
                // call moves on to loading.
                Thread.sleep(frameTable[frameIndex][6]);

                frameIndex++;
                if (frameIndex >= frameTable.length) {
                    animating = false;
                    animationDone = true;
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops the intro image references on every call until loading completes; an exception
        // during this only prints a message.
        if (!loaded) {
            try {
                backgroundImage = null;
                frames[0] = null;
                frames[1] = null;
                frames[2] = null;
                frames[3] = null;
                frames[4] = null;
                frames[5] = null;
                iconImage = null;
                logoImage = null;
            } catch (Exception e) {
                System.out.println("there is a error when uninit Gplus Resource");
            }

            // The first call only arms the steps. Each later call runs exactly one step, so paint
            // can show the bar advancing between steps.
            if (!inProgress) {
                stepCount = 6;
                stepIndex = 0;
                inProgress = true;
            } else if (stepIndex < stepCount) {
                switch (stepIndex) {
                    case 0:
                        // Repeats the text resource setup that the first update call already did.
                        initTextResources();
                        break;
                    case 1:
                        // Step 1 installs shared styles on Sprite. A failure building the error
                        // style is printed, and a failure in the second block ends the step
                        // without the other styles. Both the try and the catch break, so step 1
                        // never falls into step 2.
                        Font errorFont = Font.getFont(32, 1, 8);
                        try {
                            Sprite.errorStyle = new Style(errorFont, 0, 16711680);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                        try {
                            Font plainFont = Font.getFont(32, 0, 8);
                            Font boldFont = Font.getFont(32, 1, 8);
                            Font smallFont = Font.getFont(32, 1, 0);
                            fontPlain = new Style(plainFont, 0, -1);
                            fontBold = new Style(boldFont, 16777215, 0);
                            fontSmall = new Style(smallFont, 16777215, 0);
                            Sprite.smallStyle = fontSmall;
                            Sprite.plainStyle = fontPlain;
                            Sprite.boldStyle = fontBold;
                            break;
                        } catch (IOException ioException) {
                            break;
                        }
                    case 2:
                        // Each sequence triple is loaded as a group, and each group is wrapped in
                        // a StateCache that Sprite shares.
                        FrameSequence[] choiceArrowFrames = Resources.loadSequences(new int[]{917507, 917509, 917508});
                        FrameSequence[] rangeArrowFrames = Resources.loadSequences(new int[]{917510, 917512, 917511});
                        StateCache choiceArrows = new StateCache(choiceArrowFrames, true);
                        StateCache rangeArrows = new StateCache(rangeArrowFrames, true);
                        Sprite.choiceArrows = choiceArrows;
                        Sprite.rangeArrows = rangeArrows;
                        Sprite.choiceArrowWidth = 0;
                        // setFrame must precede getWidth so that each frame's own width is read.
                        // The stored width is the widest frame plus 2; for example, frames 7, 9
                        // and 8 px wide give 11.
                        for (int frame = 0; frame < choiceArrows.getFrameCount(); ++frame) {
                            choiceArrows.setFrame(frame, -1, true);
                            Sprite.choiceArrowWidth = Math.max(Sprite.choiceArrowWidth, choiceArrows.getWidth() + 2);
                        }
                        Sprite.rangeArrowWidth = 0;
                        for (int frame = 0; frame < rangeArrows.getFrameCount(); ++frame) {
                            rangeArrows.setFrame(frame, -1, true);
                            Sprite.rangeArrowWidth = Math.max(Sprite.rangeArrowWidth, rangeArrows.getWidth() + 2);
                        }
                        break;
                    case 3:
                        // Builds the engine with a renderer using the three styles from step 1, so
                        // this step depends on step 1 having run.
                        engine = new Node(917504, new Renderer(this, fontSmall, fontPlain, fontBold));
                        break;
                    case 4:
                        registerCommands();
                        break;
                    case 5:
                        // the pending count is read again after each processed entry
                        for (int i = 0; i < Resources.getPendingCount(); ++i) {
                            Resources.processPending();
                        }
                        break;
                }
                stepIndex++;
            } else {
                loaded = true;
                inProgress = false;
                nextNode = engine;
                onReady();
            }
        } else {
            // Switches to nextNode only when it differs from the current node.
            if (nextNode != currentNode) {
                currentNode = nextNode;
            }

            if (currentNode != null) {
                Node node = currentNode;
                // A pending target starts the transition loop. It keeps switching screens in this
                // call until no target remains, or until a load needs more frames and breaks out.
                if (node.targetScreen != -1) {
                    Screen.transitioning = true;

                    while (node.targetScreen != -1) {
                        if (!node.loading) {
                            // A group tag of -1 means the screen belongs to no group; with no
                            // current screen, there is nothing to release.
                            byte tagToClear = node.currentScreen != -1 ? node.groups[node.currentScreen] : -1;
                            byte targetTag = node.groups[node.targetScreen];

                            // Unloading depends on the old screen's group. A grouped old screen
                            // unloads its whole group, but only if the target is outside that
                            // group and shares nothing with it. An ungrouped old screen unloads
                            // only itself.
                            if (node.currentScreen != -1) {
                                if (tagToClear != -1) {
                                    if (tagToClear != targetTag && !Renderer.sharesGroup(tagToClear, targetTag)) {
                                        node.handler.releaseGroup(tagToClear);
                                        // Walks all screens from last to first and unloads every
                                        // loadable sprite tagged with the released group.
                                        int index = node.groups.length;
                                        while (--index >= 0) {
                                            if (node.groups[index] == tagToClear && node.isLoadable(index)) {
                                                node.unloadSprite(index);
                                            }
                                        }
                                    }
                                } else if (node.isLoadable(node.currentScreen)) {
                                    node.unloadSprite(node.currentScreen);
                                }

                                // Current references are cleared and memory freed before any
                                // loading for the target begins.
                                node.sprite = null;
                                node.panel = null;
                                node.branches = null;
                                Device.freeMemory();
                            }

                            // An ungrouped target, or one in the same group as before, needs at
                            // most its own sprite. Example: a loadable target whose sprite is not
                            // yet built gives a single pending entry; otherwise the list is empty.
                            node.groupLoadCount = 0;
                            if (targetTag == -1 || targetTag == tagToClear) {
                                int targetScreen = node.targetScreen;

                                if (node.isLoadable(targetScreen) && node.sprites[targetScreen] == null) {
                                    node.pendingSprites = new short[]{(short) targetScreen};
                                } else {
                                    node.pendingSprites = new short[0];
                                }
                            } else {
                                // Group-wide items are counted only when the new group shares
                                // nothing with the old one.
                                if (!Renderer.sharesGroup(targetTag, tagToClear)) {
                                    node.groupLoadCount = node.handler.getGroupLoadCount(targetTag);
                                }

                                // The first pass counts matches and the second fills an array of
                                // exactly that size. Example: if screens 0, 2 and 3 are in the
                                // target group and loadable, and sprite 2 already exists, the
                                // pending list becomes {0, 3}.
                                int validCount = 0;
                                int idx = 0;
                                while (idx < node.groups.length) {
                                    if (node.groups[idx] == targetTag && node.isLoadable(idx) && node.sprites[idx] == null) {
                                        validCount++;
                                    }
                                    idx++;
                                }

                                node.pendingSprites = new short[validCount];
                                int nextSlot = 0;

                                idx = 0;
                                while (idx < node.groups.length) {
                                    if (node.groups[idx] == targetTag && node.isLoadable(idx) && node.sprites[idx] == null) {
                                        node.pendingSprites[nextSlot++] = (short) idx;
                                    }
                                    idx++;
                                }
                            }

                            node.screenLoadCount = node.handler.getScreenLoadCount(node.targetScreen);
                            // The load total adds the three phases in order; for example, 2 group
                            // items, 1 screen item and 2 pending sprites give 5.
                            node.loadTotal = node.groupLoadCount + node.screenLoadCount + node.pendingSprites.length;
                            node.layout = Renderer.getLayout(node.targetScreen);

                            // A zero total skips loading and falls straight to the screen switch
                            // below in the same call.
                            if (node.loadTotal > 0) {
                                node.handler.setLoading(true);

                                node.loadProgress = 0;
                                node.loading = true;
                                node.flushing = false;
                                node.justEntered = true;
                                Device.freeMemory();
                                // Keeps the loading view for at least this many milliseconds after
                                // the items are done; holdTime is counted down further below.
                                node.holdTime = 150;
                                // Leaves the transition loop; later update calls resume here with
                                // node.loading set.
                                break;
                            }
                        } else {
                            // Outside flushing, each call handles one item. While flushing,
                            // pending resource entries are processed repeatedly until the total is
                            // reached or about 50 ms have passed.
                            if (node.loadProgress < node.loadTotal) {
                                long startTime = System.currentTimeMillis();
                                int elapsed;

                                do {
                                    if (node.flushing) {
                                        Resources.processPending();
                                    } else {
                                        int progressIndex;
                                        // The progress index is routed across the three phases.
                                        // With 2 group items and 1 screen item, progress 0 and 1
                                        // load group items 0 and 1, progress 2 loads screen item
                                        // 0, and progress 3 builds pendingSprites[0].
                                        if ((progressIndex = node.loadProgress) < node.groupLoadCount) {
                                            byte groupTag = node.groups[node.targetScreen];
                                            node.handler.loadGroupItem(groupTag, progressIndex);
                                        } else if ((progressIndex -= node.groupLoadCount) < node.screenLoadCount) {
                                            node.handler.loadScreenItem(node.targetScreen, progressIndex);
                                        } else {
                                            progressIndex -= node.screenLoadCount;
                                            short spriteIndex = node.pendingSprites[progressIndex];

                                            // When the renderer reports no sprite for this index,
                                            // the step still counts toward progress but builds
                                            // nothing.
                                            if (Renderer.hasSprite(spriteIndex)) {
                                                byte[] buffer = node.data;
                                                int position = node.offsets[spriteIndex];

                                                // The record starts at this sprite's offset with
                                                // these fields in order: entry count, start index,
                                                // row count, layout mode byte, caption text id,
                                                // caption graphics, alignment, two event links, and
                                                // then the entries.
                                                byte itemCount = buffer[position++];
                                                Vector<Integer> links = new Vector<>();
                                                final Image[][] imageHolder = new Image[1][];
                                                final StateCache[] animationHolder = new StateCache[1];

                                                byte startIndex = buffer[position++];
                                                byte rowCount = buffer[position++];
                                                Sprite sprite = new Sprite();

                                                node.handler.onSpriteEvent(spriteIndex, sprite, 0);
                                                node.handler.configureSprite(spriteIndex, sprite, startIndex, itemCount, rowCount);
                                                Renderer.setLayoutMode(sprite, buffer[position++]);

                                                // Multi-byte ids are read by Node.readInt and take 4
                                                // bytes, so the position advances by 4 after each
                                                // one.
                                                int captionId = Node.readInt(buffer, position);
                                                position += 4;
                                                String caption = node.handler.getText(spriteIndex, captionId, -1);

                                                // readGraphics returns the position after the
                                                // graphics data and leaves the images or animation
                                                // in the one-slot holders.
                                                position = Node.readGraphics(buffer, position, 1, imageHolder, animationHolder);
                                                Image captionImage = imageHolder[0] == null ? null : imageHolder[0][0];
                                                StateCache captionAnimation = animationHolder[0];

                                                byte alignmentValue = buffer[position++];
                                                // A caption is set only if there is non-empty text,
                                                // an image or an animation; an animation takes
                                                // precedence over a still image.
                                                if (caption != null && caption.length() != 0 || captionAnimation != null || captionImage != null) {
                                                    if (captionAnimation != null) {
                                                        node.handler.setAnimatedCaption(sprite, caption, captionAnimation, alignmentValue);
                                                    } else {
                                                        Renderer.setCaption(sprite, caption, captionImage, alignmentValue);
                                                    }
                                                }

                                                // Each link is an event id followed by an unsigned
                                                // sequence byte, where 255 means no sequence. For
                                                // example, bytes 4 and 12 record the pair (4, 12).
                                                // setLink is called with the event id whether or not
                                                // a sequence exists.
                                                byte firstEventId = buffer[position++];
                                                int firstSequence;
                                                if ((firstSequence = buffer[position++] & 255) != 255) {
                                                    links.addElement(new Integer(firstEventId));
                                                    links.addElement(new Integer(firstSequence));
                                                }
                                                node.handler.setLink(sprite, firstEventId, 0);

                                                byte secondEventId = buffer[position++];
                                                int secondSequence;
                                                if ((secondSequence = buffer[position++] & 255) != 255) {
                                                    links.addElement(new Integer(secondEventId));
                                                    links.addElement(new Integer(secondSequence));
                                                }
                                                node.handler.setLink(sprite, secondEventId, 1);

                                                // Each entry begins with a type byte that decides
                                                // how many bytes follow and which handler method
                                                // receives them.
                                                for (int entry = 0; entry < itemCount; ++entry) {
                                                    byte entryType;
                                                    switch (entryType = buffer[position++]) {
                                                        case 0: {
                                                            int labelId = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String label = node.handler.getText(spriteIndex, labelId, entry);

                                                            // Drops the reference to the previously read images
                                                            // before reading new ones, then calls the garbage
                                                            // collector.
                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 3, imageHolder, animationHolder);
                                                            Image[] images = imageHolder[0];
                                                            StateCache animation = animationHolder[0];
                                                            short group = Node.toIndex(buffer[position++]);

                                                            node.handler.addItem(spriteIndex, sprite, entry, entryType, label, animation, images, group);
                                                            break;
                                                        }
                                                        case 1: {
                                                            int labelId = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String label = node.handler.getText(spriteIndex, labelId, entry);

                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 4, imageHolder, animationHolder);
                                                            Image[] images = imageHolder[0];
                                                            StateCache animation = animationHolder[0];

                                                            // A choice stores a count of knots, one 4-byte text
                                                            // id per knot, and then one graphic per knot.
                                                            byte knotCount = buffer[position++];
                                                            String[] knotNames = new String[knotCount];

                                                            for (int knot = 0; knot < knotCount; ++knot) {
                                                                int knotNameId = Node.readInt(buffer, position);
                                                                position += 4;
                                                                knotNames[knot] = node.handler.getText(spriteIndex, knotNameId, entry);
                                                            }

                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, knotCount, imageHolder, animationHolder);
                                                            Image[] knotImages = imageHolder[0];
                                                            StateCache knotAnim = animationHolder[0];
                                                            short group = Node.toIndex(buffer[position++]);

                                                            node.handler.addChoice(spriteIndex, sprite, entry, label, animation, images, knotNames, knotAnim, knotImages, group);
                                                            break;
                                                        }
                                                        case 2: {
                                                            int labelId = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String label = node.handler.getText(spriteIndex, labelId, entry);

                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 4, imageHolder, animationHolder);
                                                            Image[] images = imageHolder[0];
                                                            StateCache animation = animationHolder[0];

                                                            // The range bounds are read as unsigned bytes, so
                                                            // each falls in 0 to 255.
                                                            int rangeStart = buffer[position++] & 255;
                                                            int rangeEnd = buffer[position++] & 255;
                                                            short group = Node.toIndex(buffer[position++]);

                                                            node.handler.addRange(spriteIndex, sprite, entry, label, animation, images, rangeStart, rangeEnd, group);
                                                            break;
                                                        }
                                                        case 3: {
                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }
                                                            // Type 3 is consumed without adding anything: 9
                                                            // bytes, three graphics and 2 more bytes are
                                                            // skipped.
                                                            position += 9;
                                                            position = Node.readGraphics(buffer, position, 3, imageHolder, animationHolder);
                                                            position += 2;
                                                            break;
                                                        }
                                                        case 4: {
                                                            int nameId = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String name = node.handler.getText(spriteIndex, nameId, entry);

                                                            if (imageHolder[0] != null) {
                                                                imageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 1, imageHolder, animationHolder);
                                                            Image[] images = imageHolder[0];
                                                            StateCache animation = animationHolder[0];

                                                            // Type 4 is added as an item of type 1 with group
                                                            // -1, using a single graphic.
                                                            node.handler.addItem(spriteIndex, sprite, entry, 1, name, animation, images, -1);
                                                            break;
                                                        }
                                                        // Unknown entry types consume only their type byte.
                                                        default:
                                                            break;
                                                    }
                                                }

                                                // After the entries, event 1 fires, the sprite is
                                                // finished and reset to state 0, and then it is
                                                // stored for the screen.
                                                node.handler.onSpriteEvent(spriteIndex, sprite, 1);
                                                node.handler.finishSprite(sprite);
                                                sprite.setState(0);
                                                node.sprites[spriteIndex] = sprite;

                                                // Links are kept as a flat array of (event id,
                                                // sequence) pairs, which the steady-state branch
                                                // later searches.
                                                if (links.size() > 0) {
                                                    short[] linkPairs = new short[links.size()];
                                                    for (int i = 0; i < links.size(); ++i) {
                                                        linkPairs[i] = (short) links.elementAt(i).intValue();
                                                    }
                                                    node.eventLinks[spriteIndex] = linkPairs;
                                                }

                                                if (imageHolder[0] != null) {
                                                    imageHolder[0] = null;
                                                    System.gc();
                                                }
                                            }
                                        }
                                    }
                                    // Progress is counted after every item, including flush steps
                                    // and skipped sprites.
                                    node.loadProgress++;
                                    // Elapsed time feeds the loop condition, which repeats only
                                    // while flushing; outside flushing, one item is handled per
                                    // call.
                                    elapsed = (int) (System.currentTimeMillis() - startTime);
                                } while (node.loadProgress < node.loadTotal && elapsed < 50 && node.flushing);

                                // Leaves the transition loop; the screen switch waits for a later
                                // call.
                                break;
                            }

                            // Once the items are done, leftover pending resources become a second
                            // counted phase: the total is replaced by the pending count and
                            // progress restarts at 0.
                            if (!node.flushing) {
                                node.loadTotal = Resources.getPendingCount();
                                if (node.loadTotal > 0) {
                                    node.loadProgress = 0;
                                    node.flushing = true;
                                    break;
                                }
                            }
                            // Counts the hold down by deltaTime. Starting at 150 with deltaTime
                            // 40, it goes 110, 70, 30 and then -10, so the switch happens on the
                            // fifth call.
                            if (node.holdTime > 0) {
                                node.holdTime -= deltaTime;
                                break;
                            }
                            // Loading is finished here; it ends the loading view and lets keys
                            // reach the screen again.
                            node.handler.setLoading(false);
                            node.loading = false;
                        }

                        // everything is loaded: switch to the target screen
                        node.currentScreen = node.targetScreen;
                        // Clearing the target ends the loop unless a goTo further down sets a new
                        // target.
                        node.targetScreen = -1;

                        // Searches the history backwards for the new screen and, if found, cuts
                        // the history back to it. Example: historyPos 4 with history {3, 7, 2, 9}
                        // and new screen 7 gives historyPos 1.
                        int historyPos = node.historyPos;
                        while (--historyPos >= 0) {
                            if (node.history[historyPos] == node.currentScreen) {
                                node.historyPos = historyPos;
                                break;
                            }
                        }

                        int screen = node.currentScreen;
                        // The screen index range picks the kind. Indices below spriteCount are
                        // sprite screens, the next panelCount indices are panels, and the rest are
                        // branch tables.
                        if (screen < node.spriteCount) {
                            node.sprite = node.sprites[screen];
                            // Either resets the sprite or restores its saved state. The & 255
                            // reads the saved byte as 0 to 255, matching the byte cast made on
                            // each update.
                            if (node.resetStates) {
                                node.sprite.setState(0);
                            } else {
                                node.sprite.setState(node.savedStates[node.currentScreen] & 255);
                            }
                            node.handler.onSpriteEvent(screen, node.sprite, 2);
                            node.sprite.setActive(true);
                            node.handler.onSpriteEvent(screen, node.sprite, 3);
                            node.interactive = Renderer.isInteractive(screen);
                        } else if (screen < node.spriteCount + node.panelCount) {
                            // Panels and branch tables are loaded on first entry and indexed
                            // relative to their base.
                            if (node.panels[screen - node.panelBase] == null) node.loadPanel(screen);
                            node.panel = node.panels[screen - node.panelBase];
                            node.interactive = Renderer.isInteractive(screen);
                        } else {
                            if (node.branchTable[screen - node.branchBase] == null) node.loadBranches(screen);
                            node.branches = node.branchTable[screen - node.branchBase];
                            node.interactive = false;
                        }

                        node.handler.enterScreen(node.currentScreen, node.sprite);

                        // A branch screen immediately jumps to one of its two entries, chosen by
                        // the handler's condition check.
                        if (node.branches != null) {
                            if (node.handler.checkCondition(node.currentScreen)) {
                                node.goTo(node.branches[0]);
                            } else {
                                node.goTo(node.branches[1]);
                            }
                        }
                    }
                } else {
                    // With no pending transition, the handler's result goes to goTo every frame,
                    // and the sprite is updated and its state saved.
                    node.goTo(node.handler.updateScreen(node.currentScreen, deltaTime));
                    if (node.sprite != null) {
                        int[] evInfo = node.sprite.update(deltaTime);
                        node.savedStates[node.currentScreen] = (byte) node.sprite.state;
                        if (evInfo != null) {
                            // evInfo[0] == 1 jumps directly to evInfo[1]. evInfo[0] == 0 treats
                            // evInfo[1] as an event id to look up in the screen's links.
                            if (evInfo[0] == 1) {
                                node.goTo(evInfo[1]);
                            } else if (evInfo[0] == 0) {
                                boolean triggered = false;
                                short[] eventSequences;
                                if ((eventSequences = node.eventLinks[node.currentScreen]) != null) {
                                    int linkIndex = 0;
                                    // Walks the pairs two at a time and calls goTo for every pair
                                    // whose event id matches.
                                    while (linkIndex < eventSequences.length) {
                                        short eventId = eventSequences[linkIndex++];
                                        short sequenceId = eventSequences[linkIndex++];
                                        if (eventId == evInfo[1]) {
                                            triggered = true;
                                            node.goTo(sequenceId);
                                        }
                                    }
                                }
                                // With no matching link, an event whose kind is 2 leads to
                                // goTo(-3); an event id of -1 is ignored.
                                if (!triggered) {
                                    int eventCode = evInfo[1];
                                    if (eventCode != -1 && Device.getEventKind(eventCode) == 2) {
                                        node.goTo(-3);
                                    }
                                }
                            }
                        }
                    }

                    if (node.justEntered) {
                        node.justEntered = false;
                    }
                }

                // Refreshes the progress value that paint uses for its bar, except when it has
                // been set to -1.
                if (transitionTime != -1) {
                    transitionTime = currentNode.getProgress();
                }
            }
        }
    }

    /**
     * Sets up the shared selection mark and finishes pending resource loading; called on the first
     * update and again in loading step 0.
     */
    private static void initTextResources() {
        Sprite.selectionMark = new StateCache(Sprites.load(1900551, false), false);
        Resources.finishLoading();
    }

    /**
     * The data starts with a record count. Each record is 10 bytes: key byte, 4-byte text id,
     * 4-byte image id and a flags byte. For example, a count of 2 consumes 21 bytes.
     */
    private void registerCommands() {
        byte[] data = Device.loadData(15859717);
        int position = 1;
        int remaining;
        for (remaining = data[0]; remaining > 0; --remaining) {
            byte imageKey = data[position++];
            int textId = Node.readInt(data, position);
            position += 4;
            int imageId = Node.readInt(data, position);
            position += 4;
            byte flags = data[position++];
            Image image = null;
            // An image id of -1 means the command has no image. Otherwise a cached image is used
            // when present and the image is loaded only if it is missing.
            if (imageId != -1) {
                if ((image = Resources.getCachedImage(imageId)) == null) {
                    image = Device.loadImage(imageId);
                }
            }
            Device.registerCommand(imageKey, textId, image, flags);
        }
    }

    /**
     * Draws the phase that update's flags currently select, checking them in the same order as
     * update does, and returns after each.
     */
    public final void paint(Graphics g) {
        if (splashShowing) {
            int sw = Screen.width();
            int sh = Screen.height();

            g.setColor(0x000000);
            g.fillRect(0, 0, sw, sh);

            if (splashImage != null) {
                // The splash sits 50 px above centre; with a height of 208, its centre is at y 54.
                g.drawImage(splashImage, sw / 2, sh / 2 + 60 - 110, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

        if (menuShowing && !started) {
            int sw = Screen.width();
            int sh = Screen.height();

            g.setColor(0x000000);
            g.fillRect(0, 0, sw, sh);

            if (splashImage != null) {
                g.drawImage(splashImage, sw / 2, sh / 2 + 60 - 110, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (loadingImage != null) {
                // During the menu, the image loaded for this phase is centred 35 px above the
                // bottom edge.
                g.drawImage(loadingImage, sw / 2, sh - 35, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

        if (animating && !animationDone) {
            int[] columns = new int[3];
            columns[0] = 35;
            columns[1] = 88;
            columns[2] = 140;

            g.setColor(0x000000);
            g.fillRect(0, 0, Screen.width(), Screen.height());
            g.drawImage(backgroundImage, Screen.width() / 2, Screen.height() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The columns are recomputed from the screen width. A width of 176 gives 35, 88 and
            // 140, the same as the initial values; a width of 240 gives 67, 120 and 172.
            columns[0] = (Screen.width() - 105) / 2;
            columns[1] = Screen.width() / 2;
            columns[2] = Screen.width() - columns[0] - 1;
            for (int column = 0; column < 3; ++column) {
                // The column's image code is at index column*2 and its offset or selector is right
                // after it.
                if (frameTable[frameIndex][column << 1] != -1) {
                    int x = columns[column];
                    if (frameTable[frameIndex][column << 1] == 3) {
                        x = columns[0];
                    } else if (frameTable[frameIndex][column << 1] == 4) {
                        x = columns[2];
                    }

                    // With code 5, the second value selects the image. Icon and logo are drawn
                    // from 30 px above centre, shifted 2 px left in the middle and right columns.
                    if (frameTable[frameIndex][column << 1] == 5) {
                        int[] shifts = new int[3];
                        shifts[0] = 0;
                        shifts[1] = -2;
                        shifts[2] = -2;

                        if (frameTable[frameIndex][(column << 1) + 1] == tags[0]) {
                            g.drawImage(iconImage, x + shifts[column], Screen.height() / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        } else if (frameTable[frameIndex][(column << 1) + 1] == tags[1]) {
                            g.drawImage(frames[frameTable[frameIndex][column << 1]], x, Screen.height() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (frameTable[frameIndex][(column << 1) + 1] == tags[2]) {
                            g.drawImage(logoImage, x + shifts[column], Screen.height() / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // Ordinary codes draw frames[code] centred in its column, offset
                        // vertically from screen centre by the row's value.
                        g.drawImage(frames[frameTable[frameIndex][column << 1]], x, Screen.height() / 2 + frameTable[frameIndex][(column << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
                    }

                }
            }
            return;
        }

        if (inProgress) {
            // The step bar maps completed steps onto 0 to 98; for example, step 3 of 6 gives 49.
            int barWidth = stepIndex * 98 / stepCount;
            drawProgressBar(g, barWidth);
            return;
        }

        if (currentNode != null) {
            if (this.transitionTime != -1) {
                // During a transition, the bar value is 98 plus the node progress divided by 50.
                int barWidth = 98 + transitionTime / 50;
                drawProgressBar(g, barWidth);
            } else {
                Node node = this.currentNode;
                // While the node loads, the renderer's loading view is drawn; otherwise the
                // handler paints the screen and then its sprite.
                if (node.loading) {
                    Renderer.drawLoading(g, node.getProgress());
                } else {
                    node.handler.paintScreen(node.currentScreen, g);

                    if (node.sprite != null) {
                        node.handler.paintSprite(node.currentScreen, g, node.sprite);
                    }
                }
            }
        }
    }

    /**
     * While the menu shows, two key combinations start the game, one with sound and one silent.
     * Other keys fall through to the checks below.
     */
    public final void handleKey(int key, int button) {
        if (menuShowing) {
            int keyCode = Screen.mapKey(key);

            if ((button == 0 && keyCode == 53) || (button == 3 && key == 2)) {
                started = true;
                menuShowing = false;

                // Restores the sound level from byte 1 of the stored record, the byte that
                // saveSettings writes.
                byte[] settings = Device.loadRecord("settings");
                if (settings != null) {
                    int savedSound = settings[1];
                    Device.setSoundLevel(savedSound);
                }

                // Turns sound on, which raises a level of 0 to 3, then plays a sound and stores
                // the level.
                saveSoundSetting(true);
                Device.playSound(851971, 1);
                saveSettings();
                return;
            }

            // Starting this way sets the level to 0 and stores it.
            if ((button == 3 && key == 7)) {
                started = true;
                menuShowing = false;
                saveSoundSetting(false);
                saveSettings();
                return;
            }
        }

        if (inProgress) {
            return;
        }

        // Keys reach the screen only when no load is running, first the sprite and then the
        // handler.
        if (this.currentNode != null) {
            Node node = this.currentNode;
            if (!node.loading) {
                if (node.sprite != null) {
                    node.sprite.handleKey(key, button);
                }
                if (node.handler != null) {
                    node.handler.handleScreenKey(node.currentScreen, key, button);
                }
            }
        }
    }

    /**
     * Soft keys are ignored during staged loading and on panel screens.
     */
    public final void handleSoftKey(int code) {
        if (this.inProgress) {
            return;
        }

        if (this.currentNode != null) {
            Node node = this.currentNode;

            // On a minigame screen a command is the canvas's alone: handleKey has handed it on.
            if (node.panel != null) {
                return;
            }

            // Code 2 goes back and then fails the remaining checks. Code 1 goes back and returns.
            // Code 5 opens the handler's menu.
            if (code == 2) {
                node.goBack();
            }
            if (code == 1) {
                node.goBack();
                return;
            }
            if (code == 5) {
                node.handler.openMenu();
            }
        }
    }

    /**
     * Clears to white and draws a centred bar half the screen width wide, with progress given in
     * percent of the inner width. Example on 176x208: an 88x8 bar at (44, 100), and progress 49
     * fills 84*49/100 = 41 px.
     */
    public static void drawProgressBar(Graphics g, int progress) {

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Screen.width(), Screen.height());

        int barWidth = Screen.width() * 88 / 176;
        int barHeight = Math.max(5, Screen.height() * 8 / 208);
        int barX = (Screen.width() - barWidth) >> 1;
        int barY = (Screen.height() - barHeight) >> 1;

        int fillWidth = (barWidth - 4) * progress / 100;

        g.setColor(0x000000);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);

        g.setColor(0xCC6600);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }

    /**
     * Lets the current screen's handler draw its overlay, if a node exists.
     */
    public final void paintCurrent(Graphics g) {
        if (this.currentNode != null) {
            Node node = this.currentNode;
            node.handler.paintOverlay(node.currentScreen, g);
        }
    }

    /**
     * Only sets the level. Enabling keeps a nonzero level and raises 0 to 3; disabling sets it to
     * 0.
     */
    private static void saveSoundSetting(boolean enabled) {
        int value = Device.getSoundLevel();
        if (enabled) {
            if (value == 0) {
                value = 3;
            }
        } else {
            value = 0;
        }
        Device.setSoundLevel(value);
    }

    /**
     * Writes a 4-byte record holding the sound level in byte 1 and zeros elsewhere, which
     * handleKey reads back on the next start.
     */
    private static void saveSettings() {
        byte[] buffer = new byte[4];
        buffer[1] = (byte) Device.getSoundLevel();
        Device.saveRecord("settings", buffer, 1);
    }

}
