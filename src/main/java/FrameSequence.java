/*
 * Loads an animation from a binary asset stream and plays it back by time. The constructor reads,
 * in stream order, a header, a per-frame index table, per-frame durations, optional frame bounds
 * with six layers, and then the data of the frames that own it. Afterwards, entries marked as
 * shared are pointed at the frame they reference. Frame start times are cumulative, so renderFrame
 * picks a frame by scanning the starts backwards. Asset -1 yields a one-frame sequence backed by a
 * static cache that every such instance shares, and releaseFrames releases every frame before
 * reporting the sequence to Resources.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameSequence 
{
	private int originX;
	private int originY;
	private int regionWidth;
	private int regionHeight;
	/**
	 * Holds count entries; a shared entry is the same Frame object as the entry it references, so
	 * loading or releasing one affects both.
	 */
	private Frame[] frames;
	/**
	 * A stored 0 becomes Integer.MAX_VALUE here, meaning the frame holds forever.
	 */
	private int[] frameDurations;
	/**
	 * Cumulative start of each frame: durations 100, 150, 80 give starts 0, 100, 250.
	 */
	private int[] frameStarts;
	/**
	 * Raw per-frame byte from the asset, where 255 means the frame owns its data and any other
	 * value is the index of the frame it reuses. It is only allocated when count exceeds 1.
	 */
	private int[] frameIndices;
	private int totalDuration;
	private boolean flipped;
	private boolean hasSharedFrames;
	private Layer[] layers;
	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;
	private boolean ready;
	/**
	 * A single zero used as both the start table and the index table of the asset -1 sequence.
	 */
	private static final int[] sharedMarks = new int[1];
	private static final int[] noDuration = {Integer.MAX_VALUE};
	/**
	 * Built on the first asset -1 construction and reused by all later ones; its Frame is
	 * constructed with the sequence that created it.
	 */
	private static Frame[] sharedFrameCache = null;
	
	
	public FrameSequence(int asset, boolean preload) throws IOException
	{
		// set defaults
		totalDuration = Integer.MAX_VALUE;
		ready = true;		

		// use the shared single frame when no asset is given
		if ( asset == -1)
		{
			// create cached shared frame if not exists
			if (sharedFrameCache == null)
			{
				sharedFrameCache = new Frame[1];
				sharedFrameCache[0] = new Frame(true, this);
			}

			// set shared frames
			frames = sharedFrameCache;
			frameDurations = noDuration;
			frameIndices = sharedMarks;
			frameStarts = sharedMarks;

			// done
			return;
		}
		

		// prepare the cache unless preloading
		if (!preload)
		{
		    // Only loads that are not preloads ask Resources to reclaim before reading.
		    Resources.reclaim();
		}
		
        DataInputStream inputStream = Device.openStream( asset );
        int flags = inputStream.read();
        // Bit 0 clear selects byte-sized coordinates and set selects shorts; bit 1 makes the same
        // choice for durations.
        boolean isByte = (flags & 1) == 0;
        boolean useByteDur = (flags & 2) == 0;
        // read() returns 0..255, so a sequence has at most 255 frames.
        int count = inputStream.read();
        frameDurations = new int[count];
        frameStarts = new int[count];
        if (count > 1)
        {
        	frameIndices = new int[count];
        }
        frames = new Frame[count];
        flipped = inputStream.read() == 1;
        hasSharedFrames = inputStream.read() == 1;

        // read region
        if (isByte)
        {
        	// Origins are read signed while sizes use read(), so in byte mode the origin lies in
        	// -128..127 and the sizes in 0..255.
        	originX = inputStream.readByte();
        	originY = inputStream.readByte();
        	regionWidth = inputStream.read();
        	regionHeight = inputStream.read();
        }
        else
        {
        	originX = inputStream.readShort();
        	originY = inputStream.readShort();
        	regionWidth = inputStream.readShort();
        	regionHeight = inputStream.readShort();
        }

        // skip unused byte
        inputStream.read();

        // load frame indices
        for (int i = 0; i < count; i++)
        {
            int frameIndex = inputStream.read();
            if (count > 1)
            {
                frameIndices[i] = frameIndex;
            }
            
            // assign frame
            if (!isFrameShared(i))
            {
            	// Frames are only allocated here; their data is read later, after the duration and
            	// layer blocks, because that is the stream order.
            	frames[i] = new Frame(false, this);
            }
        }

        // load durations
        int totalDur = 0;
        boolean hasLoop = false;
        for (int i = 0; i < count; i++)
        {
        	int dur = 0;
        	if (useByteDur)
        	{
        		dur = inputStream.read();
        	}
        	else
        	{
        		// The mask makes the short unsigned, so durations up to 65535 are kept.
        		dur = inputStream.readShort() & 0xFFFF;
        	}

        	// detect if has loop
        	if (dur == 0)
        	{
        		// Once any frame is endless, totalDuration stays Integer.MAX_VALUE.
        		dur = Integer.MAX_VALUE;
        		hasLoop = true;
        	}

        	// set frame times
        	frameDurations[i] = dur;
        	frameStarts[i] = totalDur;

        	// increment
        	totalDur += dur;
        }

        // set total duration
        if (!hasLoop)
        {
        	// With durations 100, 150, 80 this is 250 + 80 = 330.
        	totalDuration = frameStarts[count - 1] +  frameDurations[count - 1];
        }

        // read whether layer data follows
        boolean hasLayers = inputStream.read() == 1;

        // default frame bounds to the region
        frameX = originX;
        frameY = originY;
        frameWidth = regionWidth;
        frameHeight = regionHeight;

        // load layer bounds
        if (hasLayers)
        {
	        // Layer bounds use the same byte or short choice as the region; without layers the
	        // frame bounds equal the region.
	        if (isByte)
	        {
	        	frameX = inputStream.readByte();
	        	frameY = inputStream.readByte();
	        	frameWidth = inputStream.read();
	        	frameHeight = inputStream.read();
	        }
	        else
	        {
	        	frameX = inputStream.readShort();
	        	frameY = inputStream.readShort();
	        	frameWidth = inputStream.readShort();
	        	frameHeight = inputStream.readShort();
	        }

	        // load layers
	        layers = new Layer[6];
	        // Each of the six layers is created with the total duration and reads its own data
	        // from the stream, in order 0 to 5.
	        int i;
	    	for (i = 0; i < 6; i++)
	    	{
	    		layers[i] = new Layer(i, totalDuration);
	    		layers[i].load(inputStream, isByte);
	    	}
        }
        
        for (int i = 0; i < count; i++)
        {
            if (!isFrameShared(i))
            {
                frames[i].load( inputStream, isByte, preload);
            }
        }

        // close stream
        inputStream.close();
        
        // reference frames that are shared
        if (count > 1)
        {
	        // This runs after every owned frame has loaded, so each reference resolves to a loaded
	        // Frame object.
	        for (int i = 0; i < count; i++)
	        {
	            // read reference frame
	            int reference = frameIndices[i];
	            if (isFrameShared(i))
	            {
	            	frames[i] = frames[reference];
	            }
	        }
        }
    }
	

	public final int getOriginX()
	{
		return originX;
	}
	
	public final int getOriginY()
	{
		return originY;
	}
	
	public final int getRegionWidth()
	{
		return regionWidth;
	}
	
	public final int getRegionHeight()
	{
		return regionHeight;
	}
	
	public final int getFrameX()
	{
		return frameX;
	}
	
	public final int getFrameY()
	{
		return frameY;
	}
	
	public final int getFrameWidth()
	{
		return frameWidth;
	}
	
	public final int getFrameHeight()
	{
		return frameHeight;
	}
	
	public final int getFrameCount()
	{
		return frames.length;
	}
	
	public final boolean isFlipped()
	{
		return flipped;
	}
	
	public final int getTotalDuration()
	{
		return totalDuration;
	}
	
	public final int getFrameStart( int index )
	{
		return frameStarts[index];
	}
	
	public final int getFrameDuration( int index )
	{
		return frameDurations[index];
	}
	
	public final void renderFrame( int x, int y, int time )
	{
	    // Walks from the last frame down and stops at the first start not after time: starts 0,
	    // 100, 250 with time 120 stop at index 1.
	    int index = frameDurations.length;
	    while (--index >= 0)
	    {
	    	if (time >= frameStarts[index])
	    	{
	    		break;
	    	}
	    }

	    // make time relative to the frame start
	    if (!hasSharedFrames)
	    {
	    	// With start 100 and time 120 the frame gets 20; when the asset marks shared frames,
	    	// the absolute time is passed instead.
	    	time -= frameStarts[index];
	    }

	    // render frame
	    frames[index].draw( x, y, time );
	}
	
	public final Frame getFrame( int index )
	{
		return frames[index];
	}
	
	public final boolean isFrameShared( int index )
	{
		// A sequence read with one frame has no index table, so the length check must come first.
		return frames.length > 1 && frameIndices[index] != 255;
	}
	
	public final int getLayerValue( int layer, int value, boolean override )
	{
		return layers[layer].getValue( value, override );
	}
	
	public final boolean hasLayers()
	{
		// iterate over each layer and return if 
		// contains values.
		if (layers != null)
		{
			int layer = 6;
			while (--layer >= 0)
			{
				// Any layer with a positive count makes the sequence report layers; when no layer
				// block was read, layers stays null.
				if (layers[layer].getCount() > 0)
				{
					// there are layers active
					return true;
				}
			}
		}

		// no layers
		return false;
	}

	public final void releaseFrames()
	{
		int i = frames.length;
	    // A shared Frame is reached through several entries, so release is called on it once per
	    // entry.
	    while (--i >= 0)
	    {
	    	// release frames
	    	frames[i].release();
	    }

		// notify the cache
	    Resources.mark( this, -1 );
	}
	
	public final boolean isReady()
	{
		return ready;
	}
}
