import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup screen that runs its phases in a fixed order: splash, start menu, intro animation,
 * staged loading, and then driving the loaded node's screens. Each phase is tracked by its own
 * boolean flags.
 */
public class DCLobe extends Screen {
    private Node engine;
    private Node currentNode;
    private Node nextNode;
    private boolean loaded;
    private boolean inProgress;
    private int stepCount;
    private int stepIndex;
    private int transitionTime;
    private Style fontPlain;
    private static Style fontBold;
    private Style fontSmall;
    private int elapsedMs = 0;
    private static int SPLASH_DURATION = 2000;
    private boolean splashShowing = false;
    private boolean splashDone = false;
    private static int DEFAULT_DURATION = 40;
    private static int frameIndex = 0;
    private Image iconImage;
    private Image logoImage;
    private Image backgroundImage;
    private Image splashImage;
    private Image[] frames;
    private boolean menuShowing = false;
    private boolean started = false;
    private Image loadingImage;
    private boolean animating = false;
    private boolean animationDone = false;
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    private int[] tags;
    // each row: three (image, offset) pairs followed by the frame duration in ms
    private int[][] frameTable;

    public DCLobe() {
        int[] sizes = {16, 12, 2, -8, -12};
        tags = new int[]{18, 15, -2, 0};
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
     * Advances at most one phase step per call and returns, so paint shows each phase between
     * calls. The phase flags are tested in order, and the first one that applies wins.
     */
    public final void update(int deltaTime) {
        try {
            if (!splashDone && !splashShowing) {
                splashImage = Device.loadImage(262144);
                Device.loadImage(196608);
                splashShowing = true;
                initTextResources();
                registerCommands();
                return;
            }

            if (splashShowing) {
                elapsedMs += deltaTime;
                if (elapsedMs > DCLobe.SPLASH_DURATION) {
                    splashShowing = false;
                    splashDone = true;
                }
                return;
            }

            if (!menuShowing && !started) {
                loadingImage = Device.loadImage(196610);
                menuShowing = true;
                Screen.addCommand(2, 1);
                Screen.addCommand(7, 3);
                return;
            }

            if (menuShowing) {
                return;
            }

            if (!animating && !animationDone) {
                Device.freeMemory();
                DCLobe lobe = this;
                try {
                    lobe.backgroundImage = Device.loadImage(196609);
                    lobe.frames = new Image[6];
                    lobe.frames[0] = Device.loadImage(327680);
                    lobe.frames[1] = Device.loadImage(327681);
                    lobe.frames[2] = Device.loadImage(327682);
                    lobe.frames[3] = Device.loadImage(393216);
                    lobe.frames[4] = Device.loadImage(458752);
                    lobe.frames[5] = Device.loadImage(524288);
                    lobe.iconImage = Device.loadImage(524289);
                    lobe.logoImage = Device.loadImage(524290);
                } catch (Exception e) {
                    System.out.println("there is a error when init gplus resource");
                }
                animating = true;
                animationDone = false;
                return;
            }

            if (animating) {
                // Blocks the calling thread for the current row's duration, the last of the seven
                // row values. This animation paces itself by sleeping and ignores deltaTime.
                Thread.sleep(frameTable[frameIndex][6]);

                frameIndex++;
                // After the last row the animation is marked done. paint reads frameIndex only
                // while animating, so the out-of-range index is never used for drawing.
                if (frameIndex >= frameTable.length) {
                    animating = false;
                    animationDone = true;
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached once the animation is done, or when the phase block above threw. Releases the
        // intro images before the staged loading starts.
        if (!loaded) {
            DCLobe lobe = this;
            try {
                lobe.backgroundImage = null;
                lobe.frames[0] = null;
                lobe.frames[1] = null;
                lobe.frames[2] = null;
                lobe.frames[3] = null;
                lobe.frames[4] = null;
                lobe.frames[5] = null;
                lobe.iconImage = null;
                lobe.logoImage = null;
            } catch (Exception e) {
                System.out.println("there is a error when uninit Gplus Resource");
            }

            DCLobe lobe0 = this;
            // The first call only arms six steps and does no work. Each later call runs exactly
            // one step, so the progress bar repaints between steps.
            if (!lobe0.inProgress) {
                lobe0.stepCount = 6;
                lobe0.stepIndex = 0;
                lobe0.inProgress = true;
            } else if (lobe0.stepIndex < lobe0.stepCount) {
                int stepIndexCopy = lobe0.stepIndex;
                switch (stepIndexCopy) {
                    case 0:
                        initTextResources();
                        break;
                    case 1:
                        DCLobe lobe3 = lobe0;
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
                            lobe3.fontPlain = new Style(plainFont, 0, -1);
                            fontBold = new Style(boldFont, 16777215, 0);
                            lobe3.fontSmall = new Style(smallFont, 16777215, 0);
                            Style smallStyle = lobe3.fontSmall;
                            Style fontPlainStyle = lobe3.fontPlain;
                            Style fontBoldStyle = fontBold;
                            Style plainStyle = fontPlainStyle;
                            Style boldStyle = fontBoldStyle;
                            Sprite.smallStyle = smallStyle;
                            Sprite.plainStyle = plainStyle;
                            Sprite.boldStyle = boldStyle;
                            break;
                        } catch (IOException ioException) {
                            break;
                        }
                    case 2:
                        FrameSequence[] freezeFrames = Resources.loadSequences(new int[]{917507, 917509, 917508});
                        FrameSequence[] thawFrames = Resources.loadSequences(new int[]{917510, 917512, 917511});
                        StateCache f = new StateCache(freezeFrames, true);
                        StateCache t = new StateCache(thawFrames, true);
                        StateCache tmpf = f;
                        Sprite.freezeAnimation = f;
                        Sprite.thawAnimation = t;
                        Sprite.freezeMaxWidth = 0;
                        // The widest frame plus 2 pixels of margin. Each frame is selected in turn
                        // to measure it.
                        for (int frame = 0; frame < tmpf.getFrameCount(); ++frame) {
                            tmpf.setFrame(frame, -1, true);
                            Sprite.freezeMaxWidth = Math.max(Sprite.freezeMaxWidth, tmpf.getWidth() + 2);
                        }
                        Sprite.thawMaxWidth = 0;
                        for (int frame = 0; frame < t.getFrameCount(); ++frame) {
                            t.setFrame(frame, -1, true);
                            Sprite.thawMaxWidth = Math.max(Sprite.thawMaxWidth, t.getWidth() + 2);
                        }
                        break;
                    case 3:
                        lobe0.engine = new Node(917504, new Renderer(lobe0, lobe0.fontSmall, lobe0.fontPlain, fontBold));
                        break;
                    case 4:
                        lobe0.registerCommands();
                        break;
                    case 5:
                        // the pending count is read again after each processed entry
                        for (int unloadIndex = 0; unloadIndex < Resources.getPendingCount(); ++unloadIndex) {
                            Resources.processPending();
                        }
                        break;
                }
                // The step counts as done even when its style creation threw and was caught.
                lobe0.stepIndex++;
            } else {
                // After the last step the engine becomes the next node. The next update call
                // switches to it.
                lobe0.loaded = true;
                lobe0.inProgress = false;
                lobe0.nextNode = lobe0.engine;
                lobe0.onReady();
            }
        } else {
            Node nodeToUpdate;
            // The node switch takes effect only here, at the start of an update.
            if (nextNode != currentNode) {
                currentNode = nextNode;
            }

            if (currentNode != null) {
                if ((nodeToUpdate = currentNode).targetScreen != -1) {
                    int totDeltaTime = deltaTime;
                    Node currentFrameNode = nodeToUpdate;
                    Screen.transitioning = true;

                    // Resolves pending screen changes in this one call until no target remains. A
                    // branch screen's goTo can set a new target, so chained branches settle
                    // without extra frames. It breaks out while a load is in progress.
                    while (currentFrameNode.targetScreen != -1) {
                        if (!currentFrameNode.loading) {
                            // Group tag of the screen being left, or -1 when no screen is current.
                            byte tagToClear = currentFrameNode.currentScreen != -1 ? currentFrameNode.groups[currentFrameNode.currentScreen] : (byte) -1;
                            byte tagHandle = currentFrameNode.groups[currentFrameNode.targetScreen];

                            if (currentFrameNode.currentScreen != -1) {
                                if (tagToClear != -1) {
                                    // The old group is released only when the new screen neither
                                    // uses the same tag nor shares a group with it.
                                    if (tagToClear != tagHandle && !Renderer.sharesGroup(tagToClear, tagHandle)) {
                                        currentFrameNode.handler.releaseGroup(tagToClear);
                                        int index = currentFrameNode.groups.length;
                                        while (--index >= 0) {
                                            if (currentFrameNode.groups[index] == tagToClear && currentFrameNode.isLoadable(index)) {
                                                currentFrameNode.unloadSprite(index);
                                            }
                                        }
                                    }
                                } else if (currentFrameNode.isLoadable(currentFrameNode.currentScreen)) {
                                    currentFrameNode.unloadSprite(currentFrameNode.currentScreen);
                                }

                                currentFrameNode.sprite = null;
                                currentFrameNode.panel = null;
                                currentFrameNode.branches = null;
                                Device.freeMemory();
                            }

                            currentFrameNode.groupLoadCount = 0;
                            // With no group, or the same group as before, only the target screen's
                            // own sprite is queued, and only if it is loadable and not yet built.
                            if (tagHandle == -1 || tagHandle == tagToClear) {
                                int imageIndex = currentFrameNode.targetScreen;

                                if (currentFrameNode.isLoadable(imageIndex) && currentFrameNode.sprites[imageIndex] == null) {
                                    currentFrameNode.pendingSprites = new short[]{(short) imageIndex};
                                } else {
                                    currentFrameNode.pendingSprites = new short[0];
                                }
                            } else {
                                if (!Renderer.sharesGroup(tagHandle, tagToClear)) {
                                    currentFrameNode.groupLoadCount = currentFrameNode.handler.getGroupLoadCount(tagHandle);
                                }

                                // First pass counts the matching entries so the second pass can
                                // fill an array of exactly that size. Both passes must use the
                                // same condition.
                                int validCount = 0;
                                int idx = 0;
                                while (idx < currentFrameNode.groups.length) {
                                    if (currentFrameNode.groups[idx] == tagHandle && currentFrameNode.isLoadable(idx) && currentFrameNode.sprites[idx] == null) {
                                        validCount++;
                                    }
                                    idx++;
                                }

                                currentFrameNode.pendingSprites = new short[validCount];
                                int nextSlot = 0;

                                idx = 0;
                                while (idx < currentFrameNode.groups.length) {
                                    if (currentFrameNode.groups[idx] == tagHandle && currentFrameNode.isLoadable(idx) && currentFrameNode.sprites[idx] == null) {
                                        currentFrameNode.pendingSprites[nextSlot++] = (short) idx;
                                    }
                                    idx++;
                                }
                            }

                            currentFrameNode.screenLoadCount = currentFrameNode.handler.getScreenLoadCount(currentFrameNode.targetScreen);
                            // Total work items, for example 3 group items + 2 screen items + 1
                            // sprite = 6.
                            currentFrameNode.loadTotal = currentFrameNode.groupLoadCount + currentFrameNode.screenLoadCount + currentFrameNode.pendingSprites.length;
                            currentFrameNode.layout = Renderer.getLayout(currentFrameNode.targetScreen);

                            if (currentFrameNode.loadTotal > 0) {
                                currentFrameNode.handler.setLoading(true);

                                currentFrameNode.loadProgress = 0;
                                currentFrameNode.loading = true;
                                currentFrameNode.flushing = false;
                                currentFrameNode.justEntered = true;
                                Device.freeMemory();
                                // Keeps the loading display up for at least about 150 ms of update
                                // time after all items finish.
                                currentFrameNode.holdTime = 150;
                                break;
                            }
                        } else {
                            if (currentFrameNode.loadProgress < currentFrameNode.loadTotal) {
                                long startTime = System.currentTimeMillis();
                                int elapsed;

                                // Because the loop condition requires flushing, normal loading
                                // does one item per update. Only the flushing pass works through
                                // several items, up to about 50 ms per call.
                                do {
                                    if (currentFrameNode.flushing) {
                                        Resources.processPending();
                                    } else {
                                        int progressIndex;
                                        // loadProgress walks three consecutive ranges: group
                                        // items, then screen items, then pending sprites. Example
                                        // with groupLoadCount 3 and screenLoadCount 2: progress 4
                                        // is screen item 1, and progress 5 is pendingSprites[0].
                                        if ((progressIndex = currentFrameNode.loadProgress) < currentFrameNode.groupLoadCount) {
                                            byte animIndex = currentFrameNode.groups[currentFrameNode.targetScreen];
                                            currentFrameNode.handler.loadGroupItem(animIndex, progressIndex);
                                        } else if ((progressIndex -= currentFrameNode.groupLoadCount) < currentFrameNode.screenLoadCount) {
                                            currentFrameNode.handler.loadScreenItem(currentFrameNode.targetScreen, progressIndex);
                                        } else {
                                            progressIndex -= currentFrameNode.screenLoadCount;
                                            short imageIndex = currentFrameNode.pendingSprites[progressIndex];

                                            Node animNode = currentFrameNode;
                                            if (Renderer.hasSprite(imageIndex)) {
                                                byte[] buffer = animNode.data;
                                                int position = animNode.offsets[imageIndex];

                                                // The sprite record is read strictly in sequence.
                                                // Each field read advances position, so the reads
                                                // must stay in this order.
                                                byte spriteType = buffer[position++];
                                                Vector<Integer> loadQueue = new Vector<>();
                                                final Image[][] tmpImageHolder = new Image[1][];
                                                final StateCache[] tmpAnimationHolder = new StateCache[1];

                                                byte animStartIndex = buffer[position++];
                                                byte animCount = buffer[position++];
                                                Sprite animSprite = new Sprite();

                                                animNode.handler.onSpriteEvent(imageIndex, animSprite, 0);
                                                animNode.handler.configureSprite(imageIndex, animSprite, animStartIndex, spriteType, animCount);
                                                Renderer.setLayoutMode(animSprite, buffer[position++]);

                                                // The text index is a 4-byte int, so position is
                                                // moved past it by hand.
                                                int animNameIdx = Node.readInt(buffer, position);
                                                position += 4;
                                                String animName = animNode.handler.getText(imageIndex, animNameIdx, -1);

                                                position = Node.readGraphics(buffer, position, 1, tmpImageHolder, tmpAnimationHolder);
                                                Image animRefImage = tmpImageHolder[0] == null ? null : tmpImageHolder[0][0];
                                                StateCache animRefAnim = tmpAnimationHolder[0];

                                                byte alignmentValue = buffer[position++];
                                                // A caption is set only when there is non-empty text
                                                // or a graphic. An animated graphic takes precedence
                                                // over a still image.
                                                if (animName != null && animName.length() != 0 || animRefAnim != null || animRefImage != null) {
                                                    if (animRefAnim != null) {
                                                        animNode.handler.setAnimatedCaption(animSprite, animName, animRefAnim, alignmentValue);
                                                    } else {
                                                        Renderer.setCaption(animSprite, animName, animRefImage, alignmentValue);
                                                    }
                                                }

                                                byte sequencePreStart = buffer[position++];
                                                int sequenceIndex;
                                                // 255, read unsigned, means no linked sequence. The
                                                // link is still set either way.
                                                if ((sequenceIndex = buffer[position++] & 255) != 255) {
                                                    loadQueue.addElement(new Integer(sequencePreStart));
                                                    loadQueue.addElement(new Integer(sequenceIndex));
                                                }
                                                animNode.handler.setLink(animSprite, sequencePreStart, 0);

                                                byte sequencePostStart = buffer[position++];
                                                int postSeqIndex;
                                                if ((postSeqIndex = buffer[position++] & 255) != 255) {
                                                    loadQueue.addElement(new Integer(sequencePostStart));
                                                    loadQueue.addElement(new Integer(postSeqIndex));
                                                }
                                                animNode.handler.setLink(animSprite, sequencePostStart, 1);

                                                // One entry is read per item, and the count is taken
                                                // from the sprite's first byte.
                                                for (int seqIdx = 0; seqIdx < spriteType; ++seqIdx) {
                                                    byte seqHeaderType;
                                                    switch (seqHeaderType = buffer[position++]) {
                                                        case 0: {
                                                            int labelIndex = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String sequenceLabel = animNode.handler.getText(imageIndex, labelIndex, seqIdx);

                                                            // The previous image array is dropped before the
                                                            // next read, so both sets are never held at once.
                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 3, tmpImageHolder, tmpAnimationHolder);
                                                            Image[] stageImages = tmpImageHolder[0];
                                                            StateCache stageAnim = tmpAnimationHolder[0];
                                                            short groupIndex = Node.toIndex(buffer[position++]);

                                                            animNode.handler.addItem(imageIndex, animSprite, seqIdx, seqHeaderType, sequenceLabel, stageAnim, stageImages, groupIndex);
                                                            break;
                                                        }
                                                        case 1: {
                                                            int choiceLabelIndex = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String blockLabel = animNode.handler.getText(imageIndex, choiceLabelIndex, seqIdx);

                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 4, tmpImageHolder, tmpAnimationHolder);
                                                            Image[] blockImages = tmpImageHolder[0];
                                                            StateCache blockAnim = tmpAnimationHolder[0];

                                                            byte knotCount = buffer[position++];
                                                            String[] knotNames = new String[knotCount];

                                                            for (int knotOffset = 0; knotOffset < knotCount; ++knotOffset) {
                                                                int knotNameIdx = Node.readInt(buffer, position);
                                                                position += 4;
                                                                knotNames[knotOffset] = animNode.handler.getText(imageIndex, knotNameIdx, seqIdx);
                                                            }

                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, knotCount, tmpImageHolder, tmpAnimationHolder);
                                                            Image[] knotImages = tmpImageHolder[0];
                                                            StateCache knotAnim = tmpAnimationHolder[0];
                                                            short knotGroupIdx = Node.toIndex(buffer[position++]);

                                                            animNode.handler.addChoice(imageIndex, animSprite, seqIdx, blockLabel, blockAnim, blockImages, knotNames, knotAnim, knotImages, knotGroupIdx);
                                                            break;
                                                        }
                                                        case 2: {
                                                            int rangeLabelIndex = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String blockLabel = animNode.handler.getText(imageIndex, rangeLabelIndex, seqIdx);

                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 4, tmpImageHolder, tmpAnimationHolder);
                                                            Image[] knotImages = tmpImageHolder[0];
                                                            StateCache knotAnim = tmpAnimationHolder[0];

                                                            int startKnot = buffer[position++] & 255;
                                                            int endKnot = buffer[position++] & 255;
                                                            short groupRef = Node.toIndex(buffer[position++]);

                                                            animNode.handler.addRange(imageIndex, animSprite, seqIdx, blockLabel, knotAnim, knotImages, startKnot, endKnot, groupRef);
                                                            break;
                                                        }
                                                        case 3: {
                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }
                                                            // Type 3 entries are read only to skip them: 9
                                                            // bytes, three graphics, then 2 bytes. The position
                                                            // must still move so later entries stay aligned.
                                                            position += 9;
                                                            position = Node.readGraphics(buffer, position, 3, tmpImageHolder, tmpAnimationHolder);
                                                            position += 2;
                                                            break;
                                                        }
                                                        case 4: {
                                                            int nameIndex = Node.readInt(buffer, position);
                                                            position += 4;
                                                            String blockName = animNode.handler.getText(imageIndex, nameIndex, seqIdx);

                                                            if (tmpImageHolder[0] != null) {
                                                                tmpImageHolder[0] = null;
                                                                System.gc();
                                                            }

                                                            position = Node.readGraphics(buffer, position, 1, tmpImageHolder, tmpAnimationHolder);
                                                            Image[] miscImages = tmpImageHolder[0];
                                                            StateCache miscAnim = tmpAnimationHolder[0];

                                                            animNode.handler.addItem(imageIndex, animSprite, seqIdx, 1, blockName, miscAnim, miscImages, -1);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }

                                                animNode.handler.onSpriteEvent(imageIndex, animSprite, 1);
                                                animNode.handler.finishSprite(animSprite);
                                                animSprite.setState(0);
                                                animNode.sprites[imageIndex] = animSprite;

                                                // Stored as flat (event id, sequence) pairs, the
                                                // layout read back in the event handling below.
                                                if (loadQueue.size() > 0) {
                                                    short[] sequenceIds = new short[loadQueue.size()];
                                                    for (int loadListIndex = 0; loadListIndex < loadQueue.size(); ++loadListIndex) {
                                                        sequenceIds[loadListIndex] = (short) ((Integer) loadQueue.elementAt(loadListIndex)).intValue();
                                                    }
                                                    animNode.eventLinks[imageIndex] = sequenceIds;
                                                }

                                                if (tmpImageHolder[0] != null) {
                                                    tmpImageHolder[0] = null;
                                                    System.gc();
                                                }
                                            }
                                        }
                                    }
                                    currentFrameNode.loadProgress++;
                                    elapsed = (int) (System.currentTimeMillis() - startTime);
                                } while (currentFrameNode.loadProgress < currentFrameNode.loadTotal && elapsed < 50 && currentFrameNode.flushing);

                                break;
                            }

                            // After all items, any work queued in Resources is processed as a
                            // second, flushing pass, with loadTotal and loadProgress reset to that
                            // count.
                            if (!currentFrameNode.flushing) {
                                currentFrameNode.loadTotal = Resources.getPendingCount();
                                if (currentFrameNode.loadTotal > 0) {
                                    currentFrameNode.loadProgress = 0;
                                    currentFrameNode.flushing = true;
                                    break;
                                }
                            }
                            // Counts the hold time down by this frame's delta before the loading
                            // display is cleared.
                            if (currentFrameNode.holdTime > 0) {
                                currentFrameNode.holdTime -= totDeltaTime;
                                break;
                            }
                            currentFrameNode.handler.setLoading(false);
                            currentFrameNode.loading = false;
                        }

                        // everything is loaded: switch to the target screen
                        Node clearNode = currentFrameNode;
                        clearNode.currentScreen = clearNode.targetScreen;
                        clearNode.targetScreen = -1;

                        // Moves the history position back to the most recent earlier entry for
                        // this screen, if there is one.
                        int historyPos = clearNode.historyPos;
                        while (--historyPos >= 0) {
                            if (clearNode.history[historyPos] == clearNode.currentScreen) {
                                clearNode.historyPos = historyPos;
                                break;
                            }
                        }

                        int screen = clearNode.currentScreen;
                        // Screen numbers fall into ranges: sprites below spriteCount, then panels,
                        // then branch tables. Panels and branches are indexed relative to their
                        // own base.
                        if (screen < clearNode.spriteCount) {
                            clearNode.sprite = clearNode.sprites[screen];
                            if (clearNode.resetStates) {
                                clearNode.sprite.setState(0);
                            } else {
                                // The saved state is kept as a byte and masked back to 0..255.
                                clearNode.sprite.setState(clearNode.savedStates[clearNode.currentScreen] & 255);
                            }
                            clearNode.handler.onSpriteEvent(screen, clearNode.sprite, 2);
                            clearNode.sprite.setActive(true);
                            clearNode.handler.onSpriteEvent(screen, clearNode.sprite, 3);
                            clearNode.interactive = Renderer.isInteractive(screen);
                        } else if (screen < clearNode.spriteCount + clearNode.panelCount) {
                            if (clearNode.panels[screen - clearNode.panelBase] == null) clearNode.loadPanel(screen);
                            clearNode.panel = clearNode.panels[screen - clearNode.panelBase];
                            clearNode.interactive = Renderer.isInteractive(screen);
                        } else {
                            if (clearNode.branchTable[screen - clearNode.branchBase] == null) clearNode.loadBranches(screen);
                            clearNode.branches = clearNode.branchTable[screen - clearNode.branchBase];
                            clearNode.interactive = false;
                        }

                        clearNode.handler.enterScreen(clearNode.currentScreen, clearNode.sprite);

                        // Branch screens never stay current. They jump to branches[0] when the
                        // condition holds, and to branches[1] otherwise.
                        if (clearNode.branches != null) {
                            if (clearNode.handler.checkCondition(clearNode.currentScreen)) {
                                clearNode.goTo(clearNode.branches[0]);
                            } else {
                                clearNode.goTo(clearNode.branches[1]);
                            }
                        }
                    }
                } else {
                    nodeToUpdate.goTo(nodeToUpdate.handler.updateScreen(nodeToUpdate.currentScreen, deltaTime));
                    if (nodeToUpdate.sprite != null) {
                        int[] evInfo = nodeToUpdate.sprite.update(deltaTime);
                        // The sprite state is saved every frame, so re-entering the screen
                        // restores it unless resetStates is set.
                        nodeToUpdate.savedStates[nodeToUpdate.currentScreen] = (byte) nodeToUpdate.sprite.state;
                        if (evInfo != null) {
                            if (evInfo[0] == 1) {
                                nodeToUpdate.goTo(evInfo[1]);
                            } else if (evInfo[0] == 0) {
                                boolean triggered = false;
                                short[] eventSequences;
                                // Scans the (event id, sequence) pairs. Every pair that matches
                                // the event calls goTo.
                                if ((eventSequences = nodeToUpdate.eventLinks[nodeToUpdate.currentScreen]) != null) {
                                    int linkIndex = 0;
                                    while (linkIndex < eventSequences.length) {
                                        short eventId = eventSequences[linkIndex++];
                                        short sequenceId = eventSequences[linkIndex++];
                                        if (eventId == evInfo[1]) {
                                            triggered = true;
                                            nodeToUpdate.goTo(sequenceId);
                                        }
                                    }
                                }
                                if (!triggered) {
                                    int eventCode = evInfo[1];
                                    // An unmatched event of kind 2 goes to screen -3.
                                    if (eventCode != -1 && Device.getEventKind(eventCode) == 2) {
                                        nodeToUpdate.goTo(-3);
                                    }
                                }
                            }
                        }
                    }

                    if (nodeToUpdate.justEntered) {
                        nodeToUpdate.justEntered = false;
                    }
                }

                // transitionTime starts at 0 from the field default, so it follows the node's
                // progress until something sets it to -1.
                if (transitionTime != -1) {
                    transitionTime = currentNode.getProgress();
                }
            }
        }
    }

    /**
     * Shared by the splash phase and step 0 of the staged loading.
     */
    private static void initTextResources() {
        StateCache defaultAnimation = new StateCache(Sprites.load(1900551, false), false);
        Sprite.defaultAnimation = defaultAnimation;
        Resources.finishLoading();
    }

    /**
     * Data layout: a count byte, then per entry 1 key byte, a 4-byte text id, a 4-byte image id,
     * and 1 flags byte. An image id of -1 registers a null image. The cache is checked before
     * loading.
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
            if (imageId != -1) {
                if ((image = Resources.getCachedImage(imageId)) == null) {
                    image = Device.loadImage(imageId);
                }
            }
            Device.registerCommand(imageKey, textId, image, flags);
        }
    }

    public final void paint(Graphics g) {
        if (splashShowing) {
            int sw = Screen.width();
            int sh = Screen.height();

            g.setColor(0x000000);
            g.fillRect(0, 0, sw, sh);

            if (splashImage != null) {
                // Centred horizontally and 50 px above the middle, since sh/2 + 60 - 110 = sh/2 -
                // 50.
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
                g.drawImage(loadingImage, sw / 2, sh - 35, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

        if (animating && !animationDone) {
            DCLobe con = this;
            int[] columns = new int[3];
            columns[0] = 35;
            columns[1] = 88;
            columns[2] = 140;

            g.setColor(0x000000);
            g.fillRect(0, 0, Screen.width(), Screen.height());
            g.drawImage(con.backgroundImage, Screen.width() / 2, Screen.height() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The outer columns sit 105 px apart around the centre. At 176 px wide this gives 35,
            // 88 and 140, the same as the initial values.
            columns[0] = (Screen.width() - 105) / 2;
            columns[1] = Screen.width() / 2;
            columns[2] = Screen.width() - columns[0] - 1;
            for (int column = 0; column < 3; ++column) {
                // In a frame row, entry column*2 is the image selector (-1 means draw nothing) and
                // column*2+1 is its vertical offset or tag.
                if (con.frameTable[frameIndex][column << 1] != -1) {
                    int x = columns[column];
                    // Image 3 is always drawn in the left column and image 4 in the right,
                    // whichever column lists them.
                    if (con.frameTable[frameIndex][column << 1] == 3) {
                        x = columns[0];
                    } else if (con.frameTable[frameIndex][column << 1] == 4) {
                        x = columns[2];
                    }

                    // Selector 5 uses the second value as a tag instead of an offset. tags[0]
                    // draws the icon, tags[1] draws frames[5], and tags[2] draws the logo. Any
                    // other tag draws nothing.
                    if (con.frameTable[frameIndex][column << 1] == 5) {
                        int[] shifts = new int[3];
                        shifts[0] = 0;
                        shifts[1] = -2;
                        shifts[2] = -2;

                        if (con.frameTable[frameIndex][(column << 1) + 1] == con.tags[0]) {
                            g.drawImage(con.iconImage, x + shifts[column], Screen.height() / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        } else if (con.frameTable[frameIndex][(column << 1) + 1] == con.tags[1]) {
                            g.drawImage(con.frames[con.frameTable[frameIndex][column << 1]], x, Screen.height() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (con.frameTable[frameIndex][(column << 1) + 1] == con.tags[2]) {
                            g.drawImage(con.logoImage, x + shifts[column], Screen.height() / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        g.drawImage(con.frames[con.frameTable[frameIndex][column << 1]], x, Screen.height() / 2 + con.frameTable[frameIndex][(column << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
                    }

                }
            }
            return;
        }

        if (inProgress) {
            // Step progress scaled to 98, for example 3 of 6 steps gives 49.
            int barWidth = stepIndex * 98 / stepCount;
            drawProgressBar(g, barWidth);
            return;
        }

        if (currentNode != null) {
            if (this.transitionTime != -1) {
                int barWidth = 98 + transitionTime / 50;
                drawProgressBar(g, barWidth);
            } else {
                Node node = this.currentNode;
                if ((node).loading) {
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

    public final void handleKey(int key, int button) {
        Node tmpCurrentNode;
        if (menuShowing) {
            int keyCode = Screen.mapKey(key);

            // Starting with sound: the first condition is a plain key, the second is soft key 2.
            // The saved sound level is restored first, and enabling keeps it unless it is 0.
            if ((button == 0 && keyCode == 53) || (button == 3 && key == 2)) {
                started = true;
                menuShowing = false;

                byte[] sData = Device.loadRecord("settings");
                if (sData != null) {
                    // Byte 1 of the settings record holds the sound level, as written by
                    // saveSettings.
                    int savedSound = sData[1];
                    Device.setSoundLevel(savedSound);
                }

                saveSoundSetting(true);
                Device.playSound(851971, 1);
                saveSettings();
                return;
            }

            // Soft key 7 starts with sound turned off.
            if ((button == 3 && key == 7)) {
                started = true;
                menuShowing = false;
                saveSoundSetting(false);
                saveSettings();
                return;
            }
        }

        // Keys are ignored while staged loading runs. Keys also never reach a node that is
        // loading.
        if (inProgress) {
            return;
        }

        if (this.currentNode != null) {
            tmpCurrentNode = this.currentNode;
            int tmpKey = key;
            int tmpButton = button;
            Node node = tmpCurrentNode;
            if (!node.loading) {
                if (node.sprite != null) {
                    node.sprite.handleKey(tmpKey, tmpButton);
                }
                if (node.handler != null) {
                    node.handler.handleScreenKey(node.currentScreen, tmpKey, tmpButton);
                }
            }
        }
    }

    public final void handleSoftKey(int code) {
        if (this.inProgress) {
            return;
        }

        if (this.currentNode != null) {
            Node currentNode = this.currentNode;
            int key = code;
            Node node2 = currentNode;

            // On a minigame screen a command is the canvas's alone: handleKey has handed it on.
            if (node2.panel != null) {
                return;
            }

            // Codes 2 and 1 both go back. Only code 1 returns early.
            if (key == 2) {
                node2.goBack();
            }
            if (key == 1) {
                node2.goBack();
                return;
            }
            if (key == 5) {
                node2.handler.openMenu();
            }
        }
    }

    public static void drawProgressBar(Graphics g, int progress) {

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Screen.width(), Screen.height());

        // The bar is half the screen width, and its height is 8/208 of the screen height but at
        // least 5 px. On a 176x208 screen that is 88x8, and the fill is 84 * progress / 100 inside
        // a 2 px inset.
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

    public final void paintCurrent(Graphics g) {
        if (this.currentNode != null) {
            Node tmp;
            (tmp = this.currentNode).handler.paintOverlay(tmp.currentScreen, g);
        }
    }

    /**
     * Enabling keeps the current level, using 3 if it was 0. Disabling sets it to 0.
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

    private static void saveSettings() {
        // Only byte 1, the sound level, is written. The other bytes stay 0.
        byte[] buffer = new byte[4];
        buffer[1] = (byte) Device.getSoundLevel();
        Device.saveRecord("settings", buffer, 1);
    }

}
