/**
 * Holds the sprites and texts shared by every screen, and fills the per-screen object held in
 * target according to currentMode.
 */
public final class GameCanvas {

	private int[] values=new int[20];
	private int count;
	public int inputFlags;
	private int currentMode;
	private int flags;

	private Board board;
	private Renderer controller;
	private Layer holder;
	private Object target;
	
	private StateCache descriptors;
	private String subtitle,messageText,labelText;
	private int counterJ,counterK;
	private StateCache backdrop,fadeOut,accessDescriptor;
	private int counterL;
	private StateCache buttonA,buttonB,buttonC,buttonD;
	private StateCache buttonE,borderTiles;

	private StateCache annotationDescriptor;

	// Loads the shared texts and sprites once, then the resources of the screen for the current mode.
	final public void setup(int mode){
		// All three texts are assigned together, so testing subtitle alone tells whether they are
		// loaded; they are fetched again only if subtitle is set back to null.
		if (subtitle==null){
			 subtitle=Texts.get(65550);
			 messageText=Texts.get(65551);
			 labelText=Texts.get(65554);
		}
		// descriptors guards the whole block, so the shared sprites and the board are built on the
		// first call only. A shared field added later must be assigned inside this block, or it
		// stays null after that first call.
		if (descriptors==null){
			 descriptors=new StateCache(Sprites.load(1114135,false),false);
			 backdrop=new StateCache(Sprites.load(1245198,false),false);
			 fadeOut=new StateCache(Sprites.load(1114123,false),false);
			 accessDescriptor=new StateCache(Sprites.load(917538,false),true);
			 buttonA=new StateCache(Sprites.load(1769507,false),false);
			 buttonB=new StateCache(Sprites.load(983045,false),false);
			 buttonC=new StateCache(Sprites.load(1835008,false),false);
			 buttonD=new StateCache(Sprites.load(1114138,false),true);
			 borderTiles=new StateCache(Sprites.load(1900556,false),false);
			annotationDescriptor=new StateCache(Sprites.load(1900557,false),false);
			buttonE=new StateCache(Sprites.load(1900545,false),false);
			
			 // The shared board is built only in the guarded block, so it is not rebuilt when the
			 // mode changes.
			 board=new Board();
			 board.configure(1,1,3);
			 board.fill(9);
			 board.cells[0]=1;
			 board.cells[1]=9;
		}
		// Each case casts target to the type its mode expects, and a target of any other type
		// throws ClassCastException. Unlike the shared block, these cases run on every call and
		// replace the target's sprites with new StateCache objects. A mode with no case leaves
		// target untouched.
		switch(currentMode){
		// These modes, and 55, 54/56, 72, 61 and 62 below, call run() on the target instead of
		// being filled here.
		case 51:
		case 67:
			((PanelMotion)target).run();
			break;
		case 52:
		{
			GameBoard obj=(GameBoard) target;
			obj.hudSprite=new StateCache(Sprites.load(1114112,false),false);
			// All three arrays have six slots and every index from 0 to 5 is filled.
			obj.tileSprites=new StateCache[6];
			obj.tileSprites[0]=new StateCache(Sprites.load(1441825,true),true);
			obj.tileSprites[1]=new StateCache(Sprites.load(1769482,true),true);
			obj.tileSprites[2]=new StateCache(Sprites.load(1441815,true),true);
			obj.tileSprites[3]=new StateCache(Sprites.load(1769489,true),true);
			obj.tileSprites[4]=new StateCache(Sprites.load(1769481,true),true);
			obj.tileSprites[5]=new StateCache(Sprites.load(983040,true),true);
			obj.cardSprites=new StateCache[6];
			obj.cardSprites[0]=new StateCache(Sprites.load(1703956,true),true);
			obj.cardSprites[1]=new StateCache(Sprites.load(1441824,true),true);
			obj.cardSprites[2]=new StateCache(Sprites.load(1114129,true),true);
			obj.cardSprites[3]=new StateCache(Sprites.load(1245195,true),true);
			obj.cardSprites[4]=new StateCache(Sprites.load(1245191,true),true);
			obj.cardSprites[5]=new StateCache(Sprites.load(1769479,true),true);
			obj.tileIcons=new StateCache[6];
			obj.tileIcons[0]=new StateCache(Sprites.load(1769497,false),false);
			obj.tileIcons[1]=new StateCache(Sprites.load(1245216,false),false);
			obj.tileIcons[2]=new StateCache(Sprites.load(1769475,false),false);
			obj.tileIcons[3]=new StateCache(Sprites.load(1179659,false),false);
			obj.tileIcons[4]=new StateCache(Sprites.load(1441808,false),false);
			obj.tileIcons[5]=new StateCache(Sprites.load(1769505,false),false);
			obj.timeBar=new StateCache(Sprites.load(1769487,true),true);
		}
		break;
		case 55:
			((Fader)target).run();
			break;
		case 53:
		case 57:
		case 60:
		{
			GameState obj=(GameState) target;
			obj.titleSprite=new StateCache(Sprites.load(2097157,false),true);
			
			obj.hintSprite=new StateCache(Sprites.load(2031622,false),false);
			obj.barSprite=new StateCache(Sprites.load(1966085,false),false);
			// Slots are filled out of index order, but each is set by index, so all four indices 0
			// to 3 end up set.
			obj.slotSprites=new StateCache[4];
			obj.slotSprites[0]=new StateCache(Sprites.load(2097153,false),true);
			obj.slotSprites[2]=new StateCache(Sprites.load(2031630,false),true);
			obj.slotSprites[3]=new StateCache(Sprites.load(1966083,false),true);
			obj.slotSprites[1]=new StateCache(Sprites.load(2031629,false),true);
			obj.counterSprite=new StateCache(Sprites.load(1966088,false),false);
			obj.energySprite=new StateCache(Sprites.load(2031618,false),false);
			obj.activeSprite=new StateCache(Sprites.load(1966097,false),false);
			obj.delaySprite=new StateCache(Sprites.load(2031625,false),false);
			obj.accumSprite=new StateCache(Sprites.load(2031632,false),true);
			obj.flagSprite=new StateCache(Sprites.load(2031624,false),false);
			obj.tickSprite=new StateCache(Sprites.load(1966090,false),false);
			obj.labelSprites=new StateCache[12];
			obj.labelSprites[0]=new StateCache(Sprites.load(1114122,false),false);
			obj.labelSprites[1]=new StateCache(Sprites.load(1638404,false),false);
			obj.labelSprites[2]=new StateCache(Sprites.load(1507335,false),false);
			obj.labelSprites[3]=new StateCache(Sprites.load(1048583,false),false);
			obj.labelSprites[4]=new StateCache(Sprites.load(1769473,false),false);
			obj.labelSprites[5]=new StateCache(Sprites.load(1441806,false),false);
			obj.labelSprites[6]=new StateCache(Sprites.load(1441797,false),false);
			obj.labelSprites[7]=new StateCache(Sprites.load(1441809,false),false);
			obj.labelSprites[8]=new StateCache(Sprites.load(1245189,false),false);
			obj.labelSprites[9]=new StateCache(Sprites.load(1769477,false),false);
			obj.labelSprites[10]=new StateCache(Sprites.load(1703953,false),false);
			obj.labelSprites[11]=new StateCache(Sprites.load(1441805,false),false);
			// Every layout board in this method uses the same configure(101, n, 3), fill(2), cells
			// {0, 9} and wrap pattern. Only the second configure argument differs from screen to
			// screen.
			obj.layout=new Board();
			obj.layout.configure(101,7,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
			obj.layout.addEntry(0,0,null,new StateCache(Sprites.load(917528,false),false),-1);
			obj.maxCount=new StateCache(Sprites.load(2097152,false),true);
			obj.levelSprite=new StateCache(Sprites.load(1966096,false),true);
			obj.buttonSprites=new StateCache[5];
			obj.buttonSprites[0]=new StateCache(Sprites.load(1966103,false),false);
			obj.buttonSprites[1]=new StateCache(Sprites.load(2031627,false),false);
			obj.buttonSprites[2]=new StateCache(Sprites.load(2097156,false),false);
			obj.buttonSprites[3]=new StateCache(Sprites.load(1966101,false),false);
			obj.buttonSprites[4]=new StateCache(Sprites.load(1966100,false),false);
			// The rows are sized from the part count of buttonSprites[0], so this line must come
			// after that sprite is loaded. All five rows share that length, whatever the other
			// button sprites hold.
			obj.buttonOffsets=new int[5][obj.buttonSprites[0].size()];
		}
		break;
		case 54:
		case 56:
			((Navigator)target).run();
			break;
		case 58:
		{
			Animator obj=(Animator)target;
			obj.dial=new StateCache(Sprites.load(1048586,false),false);
			obj.needle=new StateCache(Sprites.load(1769498,false),false);
			obj.pivot=new StateCache(Sprites.load(1441820,false),false);
			obj.frames=new StateCache[2][5][3];
			obj.frames[0][0][2]=new StateCache(Sprites.load(1048597,false),true);
			obj.frames[0][0][0]=new StateCache(Sprites.load(1703942,false),true);
			obj.frames[0][0][1]=new StateCache(Sprites.load(1048591,false),true);
			obj.frames[0][1][2]=new StateCache(Sprites.load(1769499,false),true);
			obj.frames[0][1][0]=new StateCache(Sprites.load(1114114,false),true);
			obj.frames[0][1][1]=new StateCache(Sprites.load(1769506,false),true);
			obj.frames[0][2][2]=new StateCache(Sprites.load(1245199,false),true);
			obj.frames[0][2][0]=new StateCache(Sprites.load(1769478,false),true);
			obj.frames[0][2][1]=new StateCache(Sprites.load(1048585,false),true);
			obj.frames[0][3][2]=new StateCache(Sprites.load(1048598,false),true);
			obj.frames[0][3][0]=new StateCache(Sprites.load(1703944,false),true);
			obj.frames[0][3][1]=new StateCache(Sprites.load(1769486,false),true);
			obj.frames[0][4][2]=new StateCache(Sprites.load(1638406,false),true);
			obj.frames[0][4][0]=new StateCache(Sprites.load(1179653,false),true);
			obj.frames[0][4][1]=new StateCache(Sprites.load(1245190,false),true);
			obj.frames[1][0][2]=new StateCache(Sprites.load(1114113,false),true);
			obj.frames[1][0][0]=new StateCache(Sprites.load(1703939,false),true);
			obj.frames[1][0][1]=new StateCache(Sprites.load(1769492,false),true);
			obj.frames[1][1][2]=new StateCache(Sprites.load(1769495,false),true);
			obj.frames[1][1][0]=new StateCache(Sprites.load(1245211,false),true);
			obj.frames[1][1][1]=new StateCache(Sprites.load(1310721,false),true);
			obj.frames[1][2][2]=new StateCache(Sprites.load(917535,false),true);
			obj.frames[1][2][0]=new StateCache(Sprites.load(1245200,false),true);
			obj.frames[1][2][1]=new StateCache(Sprites.load(1507331,false),true);
			obj.frames[1][3][2]=new StateCache(Sprites.load(1048596,false),true);
			obj.frames[1][3][0]=new StateCache(Sprites.load(1245194,false),true);
			obj.frames[1][3][1]=new StateCache(Sprites.load(917533,false),true);
			obj.frames[1][4][2]=new StateCache(Sprites.load(1703959,false),true);
			obj.frames[1][4][0]=new StateCache(Sprites.load(983043,false),true);
			obj.frames[1][4][1]=new StateCache(Sprites.load(1114139,false),true);
			obj.labels=new StateCache[2][5][2];
			obj.labels[0][0][0]=new StateCache(Sprites.load(1245202,false),false);
			obj.labels[0][0][1]=new StateCache(Sprites.load(1048579,false),false);
			obj.labels[0][1][0]=new StateCache(Sprites.load(1114126,false),false);
			obj.labels[0][1][1]=new StateCache(Sprites.load(1441798,false),false);
			obj.labels[0][2][0]=new StateCache(Sprites.load(1245193,false),false);
			obj.labels[0][2][1]=new StateCache(Sprites.load(1507328,false),false);
			obj.labels[0][3][0]=new StateCache(Sprites.load(1245210,false),false);
			obj.labels[0][3][1]=new StateCache(Sprites.load(983047,false),false);
			obj.labels[0][4][0]=new StateCache(Sprites.load(1179649,false),false);
			obj.labels[0][4][1]=new StateCache(Sprites.load(1703960,false),false);
			obj.labels[1][0][0]=new StateCache(Sprites.load(1179656,false),false);
			obj.labels[1][0][1]=new StateCache(Sprites.load(1441814,false),false);
			obj.labels[1][1][0]=new StateCache(Sprites.load(1769490,false),false);
			obj.labels[1][1][1]=new StateCache(Sprites.load(1703948,false),false);
			obj.labels[1][2][0]=new StateCache(Sprites.load(1441826,false),false);
			obj.labels[1][2][1]=new StateCache(Sprites.load(1638405,false),false);
			obj.labels[1][3][0]=new StateCache(Sprites.load(1441804,false),false);
			obj.labels[1][3][1]=new StateCache(Sprites.load(1769503,false),false);
			obj.labels[1][4][0]=new StateCache(Sprites.load(1638402,false),false);
			obj.labels[1][4][1]=new StateCache(Sprites.load(1703949,false),false);
			obj.ring=new StateCache(Sprites.load(1638400,false),false);
			// dial must be loaded before this. There is one {x, y} pair per dial region: regions
			// at (4,10) and (20,10) give {{4,10},{20,10}}. A dial with no regions gives an empty
			// array.
			Region[] regions=obj.dial.regions();
			obj.offsets=new int[regions.length][2];
			for(int i=0;i<regions.length;i++){
				obj.offsets[i][0]=regions[i].x;
				obj.offsets[i][1]=regions[i].y;
			}
			obj.layout=new Board();
			obj.layout.configure(101,6,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
			obj.guide=new Board();
			obj.guide.configure(1,1,3);
			obj.guide.fill(9);
			// Indices 3 and 6 take texts 85 and 82, so the array order does not follow the text id
			// order. Code reading labelsText relies on the index.
			obj.labelsText=new String[7];
			obj.labelsText[0]=Texts.get(79);
			obj.labelsText[1]=Texts.get(80);
			obj.labelsText[2]=Texts.get(81);
			obj.labelsText[3]=Texts.get(85);
			obj.labelsText[4]=Texts.get(83);
			obj.labelsText[5]=Texts.get(84);
			obj.labelsText[6]=Texts.get(82);
			obj.hints=new String[5];
			obj.hints[0]=Texts.get(86);
			obj.hints[1]=Texts.get(87);
			obj.hints[2]=Texts.get(88);
			obj.hints[3]=Texts.get(89);
			obj.hints[4]=Texts.get(90);
		}
		break;
		case 59:
		{
			ResultState obj=(ResultState)target;
			obj.panels=new StateCache[9];
			obj.panels[1]=new StateCache(Sprites.load(1835018,false),true);
			obj.panels[5]=new StateCache(Sprites.load(1835011,false),false);
			obj.panels[2]=new StateCache(Sprites.load(1835015,false),false);
			obj.panels[3]=new StateCache(Sprites.load(1835019,false),false);
			obj.panels[4]=new StateCache(Sprites.load(1835022,false),false);
			// Panels are set by index rather than in order. Panel 0 is the only one loaded with
			// true for both flags.
			obj.panels[0]=new StateCache(Sprites.load(1835012,true),true);
			obj.panels[6]=new StateCache(Sprites.load(1835013,false),false);
			obj.panels[7]=new StateCache(Sprites.load(1835016,false),false);
			obj.panels[8]=new StateCache(Sprites.load(1835020,false),false);
		}
		break;
		case 72:
			((Blinker)target).run();
			break;
		case 61:
			((ConfigState)target).run();
			break;
		case 62:
			((HistoryState)target).run();
			break;
		case 63:
		{
			MapState obj=(MapState)target;
			obj.tiles=new StateCache[6];
			obj.tiles[0]=new StateCache(Sprites.load(1245205,false),true);
			obj.tiles[1]=new StateCache(Sprites.load(917537,false),true);
			obj.tiles[2]=new StateCache(Sprites.load(1703950,false),true);
			obj.tiles[3]=new StateCache(Sprites.load(1441810,false),true);
			obj.tiles[4]=new StateCache(Sprites.load(1441822,false),true);
			obj.tiles[5]=new StateCache(Sprites.load(983041,false),true);
			obj.cursor=new StateCache(Sprites.load(1245188,false),true);
			obj.icons=new StateCache[2];
			obj.icons[0]=new StateCache(Sprites.load(1769501,false),true);
			obj.icons[1]=new StateCache(Sprites.load(1179660,false),true);
			obj.marks=new StateCache[2];
			obj.marks[0]=new StateCache(Sprites.load(1245207,false),true);
			obj.marks[1]=new StateCache(Sprites.load(1441807,false),true);
			obj.wipe=new StateCache(Sprites.load(1769494,false),false);
			obj.cls=new StateCache(Sprites.load(1048584,false),false);
		}
		break;
		case 64:
		{
			Chaser obj=(Chaser) target;
			obj.pieces=new StateCache[2];
			obj.pieces[0]=new StateCache(Sprites.load(1114115,false),false);
			obj.pieces[1]=new StateCache(Sprites.load(1245206,true),true);
			obj.head=new StateCache(Sprites.load(1114119,false),false);
			obj.tails=new StateCache[3];
			obj.tails[0]=new StateCache(Sprites.load(1048587,false),false);
			obj.tails[1]=new StateCache(Sprites.load(1835024,false),false);
			obj.tails[2]=new StateCache(Sprites.load(1835025,false),false);
			obj.glows=new StateCache[3];
			obj.glows[0]=new StateCache(Sprites.load(1245214,true),true);
			obj.glows[1]=new StateCache(Sprites.load(1572865,true),true);
			obj.glows[2]=new StateCache(Sprites.load(1900560,true),true);
			obj.feet=new StateCache[2];
			obj.feet[0]=new StateCache(Sprites.load(1048578,false),false);
			obj.feet[1]=new StateCache(Sprites.load(1900559,false),false);
			obj.ports=new StateCache[2];
			obj.ports[0]=new StateCache(Sprites.load(-1,false),false);
			obj.ports[1]=new StateCache(Sprites.load(-1,false),false);
			obj.tail=new StateCache(Sprites.load(1966082,false),false);
		}
		break;
		case 65:
		{
			DialogState obj=(DialogState)target;
			obj.choices=new StateCache[6][3];
			obj.choices[0][0]=new StateCache(Sprites.load(1703951,false),false);
			obj.choices[1][0]=new StateCache(Sprites.load(1114125,false),false);
			obj.choices[2][0]=new StateCache(Sprites.load(1507329,false),false);
			obj.choices[3][0]=new StateCache(Sprites.load(1507330,false),false);
			obj.choices[4][0]=new StateCache(Sprites.load(1441792,false),false);
			obj.choices[5][0]=new StateCache(Sprites.load(1114141,false),false);
			obj.choices[0][1]=new StateCache(Sprites.load(1245213,false),false);
			obj.choices[1][1]=new StateCache(Sprites.load(1245186,false),false);
			obj.choices[2][1]=new StateCache(Sprites.load(1179654,false),false);
			obj.choices[3][1]=new StateCache(Sprites.load(1703945,false),false);
			obj.choices[4][1]=new StateCache(Sprites.load(1441812,false),false);
			obj.choices[5][1]=new StateCache(Sprites.load(1245185,false),false);
			obj.choices[0][2]=new StateCache(Sprites.load(1245208,false),false);
			obj.choices[1][2]=new StateCache(Sprites.load(1769491,false),false);
			obj.choices[2][2]=new StateCache(Sprites.load(1441796,false),false);
			obj.choices[3][2]=new StateCache(Sprites.load(1703941,false),false);
			obj.choices[4][2]=new StateCache(Sprites.load(1048582,false),false);
			obj.choices[5][2]=new StateCache(Sprites.load(1703952,false),false);
			obj.title=new StateCache(Sprites.load(1048595,false),false);
			obj.note=new StateCache(Sprites.load(1245201,false),true);
			obj.help=new StateCache(Sprites.load(1179661,false),false);
			obj.hint=new StateCache(Sprites.load(1179650,false),false);
		}
		break;
		case 66:
		{
			Dispenser obj=(Dispenser)target;
			obj.slot=new StateCache(Sprites.load(1638403,false),false);
			obj.stock=new StateCache(Sprites.load(1900554,false),true);
			obj.bin=new StateCache(Sprites.load(1900555,false),false);
			obj.tray=new StateCache(Sprites.load(1900553,false),false);
			obj.layout=new Board();
			obj.layout.configure(101,5,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
			obj.maxCount=0;
			// maxCount ends as the largest first-part width over all slot frames, divided by four
			// by an arithmetic shift that rounds down. Widths 40, 66 and 50 give 10, 16 and 12, so
			// the result is 16. It starts at 0, so a slot with no frames leaves 0, and a negative
			// width never replaces it.
			for(int i=0;i<obj.slot.size();i++){
				// select changes what get(0) reads, so it must come before the get. The last
				// select call made here is for index size()-1.
				obj.slot.select(i);
				int value=obj.slot.get(0).w>>2;
				if (obj.maxCount<value){
					obj.maxCount=value;
				}
			}
		}
		break;
		case 68:
		{
			EndingState obj=(EndingState)target;
			obj.lines=new StateCache[4];
			obj.lines[0]=new StateCache(Sprites.load(1048593,false),false);
			obj.lines[1]=new StateCache(Sprites.load(1441823,false),false);
			// Indices 2 and 3 load the same sprites as 0 and 1, but each index gets its own
			// StateCache object.
			obj.lines[2]=new StateCache(Sprites.load(1048593,false),false);
			obj.lines[3]=new StateCache(Sprites.load(1441823,false),false);
			obj.seal=new StateCache(Sprites.load(1114133,false),true);
			obj.bell=new StateCache(Sprites.load(1310720,false),false);
		}
		break;
		case 69:
		{
			CreditsState obj=(CreditsState)target;
			obj.roles=new StateCache[5];
			obj.roles[0]=new StateCache(Sprites.load(1441794,false),false);
			obj.roles[1]=new StateCache(Sprites.load(1048589,false),false);
			obj.roles[2]=new StateCache(Sprites.load(1703940,false),false);
			obj.roles[3]=new StateCache(Sprites.load(1835021,false),false);
			obj.roles[4]=new StateCache(Sprites.load(1835014,false),false);
			obj.footer=new StateCache(Sprites.load(1179655,false),false);
			obj.header=new StateCache(Sprites.load(1441817,false),false);
			obj.names=new StateCache(Sprites.load(1835023,false),false);
			obj.extra=new StateCache(Sprites.load(1835017,false),false);
			// names must be loaded before its first part's x, y and z are read.
			obj.cx=obj.names.get(0).x;
			obj.cy=obj.names.get(0).y;
			obj.cz=obj.names.get(0).z;
			
		}
		break;
		case 70:
		{
			Gauge obj=(Gauge)target;
			obj.dial=new StateCache(Sprites.load(1638403,false),false);
			obj.layout=new Board();
			obj.layout.configure(101,8,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
		}
		break;
		case 71:
		{
			Bouncer obj=(Bouncer)target;
			obj.bounces=new StateCache[3];
			obj.bounces[0]=new StateCache(Sprites.load(1179658,false),false);
			obj.bounces[1]=new StateCache(Sprites.load(1245187,false),false);
			obj.bounces[2]=new StateCache(Sprites.load(1114118,false),false);
			obj.floor=new StateCache(Sprites.load(1769484,false),false);
			obj.cap=new StateCache(Sprites.load(1638400,false),false);
			obj.titles=new String[3];
			obj.titles[0]=Texts.get(65);
			obj.titles[1]=Texts.get(66);
			obj.titles[2]=Texts.get(67);
			obj.subtitles=new String[3];
			obj.subtitles[0]=Texts.get(68);
			obj.subtitles[1]=Texts.get(69);
			obj.subtitles[2]=Texts.get(70);
			// Footers take the text ids in descending order, 74 down to 71.
			obj.footers=new String[4];
			obj.footers[0]=Texts.get(74);
			obj.footers[1]=Texts.get(73);
			obj.footers[2]=Texts.get(72);
			obj.footers[3]=Texts.get(71);
			obj.layout=new Board();
			obj.layout.configure(101,10,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
		}
		break;
		case 74:
		{
			Glider obj=(Glider)target;
			obj.wings=new StateCache[2];
			obj.wings[0]=new StateCache(Sprites.load(-1,false),false);
			obj.wings[1]=new StateCache(Sprites.load(-1,false),false);
			obj.label=new StateCache(Sprites.load(1114121,false),false);
			obj.slope=new StateCache(Sprites.load(983046,false),false);
			obj.trail=new StateCache(Sprites.load(1703947,false),false);
			obj.track=new StateCache(Sprites.load(1900544,false),false);
			obj.layout=new Board();
			obj.layout.configure(101,5,3);
			obj.layout.fill(2);
			obj.layout.cells[0]=0;
			obj.layout.cells[1]=9;
			obj.layout.wrap=true;
			// Each pass takes a new item from track with next(), selects frame i on it and adds it
			// as entry i, so the entries run from 0 to 4.
			for (int i=0;i<5;i++){
				StateCache item=obj.track.next();
				item.select(i);
				obj.layout.addEntry(i,0,null,item,-1);
			}
			// The text entry is added after the five sprite entries, and select(0) comes last so
			// the layout starts on entry 0.
			obj.layout.addEntry(0,0,Texts.defaultText(),Texts.emptyText());
			obj.layout.select(0);
		}
		break;
		case 75:
		{
			IntroState obj=(IntroState) target;
			obj.frames=new StateCache[4];
			obj.frames[0]=new StateCache(Sprites.load(1900546,false),false);
			obj.frames[1]=new StateCache(Sprites.load(1900549,false),false);
			obj.frames[2]=new StateCache(Sprites.load(1900547,false),false);
			obj.frames[3]=new StateCache(Sprites.load(1900548,false),false);
		}
		break;
		}
	}

}
