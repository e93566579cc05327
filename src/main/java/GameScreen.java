/*
 * Shows a 3x3x3 twisting cube puzzle on a MIDP Canvas, spins it with the arrow keys and turns its
 * slices, using fixed-point maths where 256 stands for 1.0 and also for one full turn. A thread
 * started in showNotify loops: tick advances spin and slice animation in 10 ms steps and works out
 * the selected sticker from the view angle, then repaint draws the frame. paint builds rotation
 * matrices, projects each sticker quad and culls the back-facing ones, then depth-sorts them with
 * quicksort and fills them with drawQuad into an off-screen image. Key events either set spin
 * velocities or, while fire is held, call the rotate methods, which permute cubeStickers at once
 * through rotateStickers and set sliceRotateAmount so the turned slice is drawn easing back into
 * place. shuffle queues random turns that run issues one at a time whenever no slice animation is
 * in progress.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so this one object drives its own animation loop; the loop thread and the
 * event thread that calls paint and the key handlers share all the instance fields below.
 */
public final class GameScreen extends Canvas implements Runnable {

	// =====================================================================================================
	// screen vars =========================================================================================
	// =====================================================================================================
	
	// screen dimensions and centre
	int scrWidth = getWidth();
	int scrHeight = getHeight();
	/**
	 * The projection origin: each projected point is offset from this centre.
	 */
	int scrXCentre = scrWidth / 2;
	int scrYCentre = scrHeight / 2;
	
	// controls
	int rotateY = 0;
	/**
	 * Angles use 256 units per full turn, so 64 is a quarter turn; rotateDX and rotateDY are
	 * per-tick velocities of -1, 0 or 1 that the key handlers set.
	 */
	int rotateX = 0;
	int rotateDY = 0;
	int rotateDX = 0;

	// off-screen image buffering
	Graphics buffer;
	/**
	 * Both are created in the constructor; paint draws everything into buffer and then copies
	 * bufferImage to the screen in one call.
	 */
	Image bufferImage;
	
	// selection cursor state
	int selectedFace;
	/**
	 * selectedStickerX and selectedStickerY are always -1, 0 or 1 once tick has run; cursorVisible
	 * counts down in 10 ms ticks and the cursor shows while it is above zero.
	 */
	int selectedStickerX;
	int selectedStickerY;
	int cursorVisible;
	
	// rendering settings
	int cameraDistance = 350;
	/**
	 * sliceRotateAxis is -1 for none or 0, 1, 2 for the x, y, z axis; sliceRotateIndex picks the
	 * layer -1, 0 or 1; sliceRotateAmount is the angle the animated slice is still offset by and
	 * counts toward zero.
	 */
	int sliceRotateAxis = 0;
	int sliceRotateIndex = 0;
	int sliceRotateAmount = 0;
	
		
	// solid fill triangles
	boolean fillTriangles = true;
		
	/**
	 * While true, the arrow keys turn slices through the selected sticker instead of spinning the
	 * whole cube.
	 */
	boolean fireHeld = false;

	// =====================================================================================================
	// Trig =========================================================================================
	// =====================================================================================================	
	
	// first quarter of a sine wave, multiplied by 256 for fixed-point maths
	int[] trigTableQuarter = new int[] {
		0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 69, 75, 81, 87, 92,
		98, 104, 110, 116, 121, 127, 132, 137, 143, 148, 153, 158, 163, 168, 172, 177,
		182, 186, 190, 194, 198, 202, 206, 210, 213, 217, 220, 223, 226, 229, 232, 235,
		237, 239, 241, 243, 245, 247, 249, 250, 251, 252, 253, 254, 255, 255, 256, 256};
	
	/**
	 * Full sine table, 256 entries for one turn, filled from trigTableQuarter in the constructor;
	 * sin and cos index it with wraparound.
	 */
	int[] trigTable = new int[256];
	
	// =====================================================================================================
	// Polyhedron solid vars ===============================================================================
	// =====================================================================================================
	
	// projection data
	int viewportSize;
	
	// face indices
	static final int FACE_RIGHT = 0;
	/**
	 * These indices select the first dimension of faceNormals, faceAxes, cubeStickers and
	 * cubeLocations.
	 */
	static final int FACE_LEFT = 1;
	static final int FACE_BOTTOM = 2;
	static final int FACE_TOP = 3;
	static final int FACE_BACK = 4;
	static final int FACE_FRONT = 5;
	
	// individual face normals
	long[][] faceNormals = new long[][] {
			new long[] {-1 * 256,0,0},
			new long[] { 1 * 256,0,0},
			new long[] {0,-1 * 256,0},
			new long[] {0, 1 * 256,0},
			new long[] {0,0,-1 * 256},
			new long[] {0,0, 1 * 256}};	
	
	// axes mapped for each face
	int[][][] faceAxes = new int[][][] {
		new int[][] { new int[] {2,-1}, new int[] {1,1}, new int[] {0,-1} },
		new int[][] { new int[] {2,1},  new int[] {1,1}, new int[] {0,1} },
		new int[][] { new int[] {0,1},  new int[] {2,-1}, new int[] {1,-1} },
		new int[][] { new int[] {0,1},  new int[] {2,1}, new int[] {1,1} },
		new int[][] { new int[] {0,1},  new int[] {1,1}, new int[] {2,-1} },
		new int[][] { new int[] {0,-1}, new int[] {1,1}, new int[] {2,1} },
	};
	
	// working data
	long[] rotatedNormal = new long[3];	
	/**
	 * Scratch matrices rebuilt by every paint: cubeRotateMatrix is the yaw matrix times the pitch
	 * matrix, and sliceRotateMatrix is the slice matrix times cubeRotateMatrix.
	 */
	long[][] cubeRotateMatrix = new long[3][3];
	long[][] sliceRotateMatrix = new long[3][3];
	long[][] rotateYMatrix = new long[3][3];
	long[][] rotateXMatrix = new long[3][3];
	long[][] rotateSMatrix = new long[3][3];
	
	/**
	 * cubeStickers[face][x][y] holds an index into stickerPalette and is the only state that turns
	 * change; cubeLocations[face][x][y] holds the -1..1 grid coordinate on each world axis of that
	 * sticker position, is fixed after the constructor and is used to test which positions belong
	 * to a slice.
	 */
	int[][][] cubeStickers = new int[6][3][3];
	int[][][][] cubeLocations = new int[6][3][3][3];
	
	/**
	 * Quadrant lookups: ((angle + 32) & 255) / 64 rounds an angle to the nearest quarter turn, for
	 * example rotateY = 70 gives 102 / 64 = 1, which selects FACE_LEFT. In the pitch table, -1
	 * means a side face is in view.
	 */
	int[] faceFromAngleRY = new int[] {FACE_FRONT,FACE_LEFT,FACE_BACK,FACE_RIGHT};
	int[] faceFromAngleRX = new int[] {-1,FACE_BOTTOM,-1,FACE_TOP};
		
	/**
	 * RGB values indexed by the values stored in cubeStickers.
	 */
	int[] stickerPalette = new int[] {
		0x9b48,
		0x46ad,
		0xffffff,
		0xffd500,
		0xff5800,
		0xb71234};
		
	// =====================================================================================================
	// working vars =========================================================================================
	// =====================================================================================================
	// required for sorting of the face list
	
	int maxQuadCount = 64;
	
	/**
	 * zBuffer rows hold a quadList index and that quad's summed depth, so sorting moves only these
	 * pairs; quadList rows hold four projected x,y pairs and a colour. 64 rows hold all 54
	 * stickers.
	 */
	int[][] zBuffer = new int[maxQuadCount][2];
	int[][] quadList = new int[maxQuadCount][9];
	int quadListIndex = 0;
	
	/**
	 * Scratch vertices for the sticker currently being drawn, in model space and then in rotated
	 * and projected space.
	 */
	long[][] quadVertices = new long[4][3];
	long[][] quadVerticesTransformed = new long[4][3];	
	
	// =====================================================================================================
	// constructor and housekeeping =========================================================================================
	// =====================================================================================================
	
	// constructor
	public GameScreen() {		
				
		// select a projection size
		if(scrWidth < scrHeight) {			
			// The shorter screen side times 256 sets the projection scale, so the cube fits either
			// orientation.
			viewportSize = scrWidth * 256;
		} else {
			viewportSize = scrHeight * 256;
		}
		
		// initialise the mutable image which we'll use to buffer our drawing operations
		bufferImage = Image.createImage(scrWidth, scrHeight);
		// Drawing through this Graphics writes into bufferImage, which must be mutable, and
		// createImage(width, height) makes a mutable image.
		buffer = bufferImage.getGraphics();				
						
		// build the full sine table from the quarter table
		for (int i = 0 ; i < 64 ; i++){
			// Mirrors and negates the rising quarter: for example trigTable[64] = quarter[63] =
			// 256 and trigTable[192] = -256.
			trigTable[i] = trigTableQuarter[i];
			trigTable[i + 64] = trigTableQuarter[63 - i];
			trigTable[i + 128] = -trigTableQuarter[i];
			trigTable[i + 192] = -trigTableQuarter[63 - i];
		}
		
		// init cubestickers
		for(int face = 0; face < 6; face++) {
			
			// get the primary and secondary axes and their directions for this face
			int xAxis = faceAxes[face][0][0];
			// Each faceAxes entry is a pair of world axis index and sign for the face's local x, y
			// and normal directions.
			int yAxis = faceAxes[face][1][0];
			int zAxis = faceAxes[face][2][0];
			int xSign = faceAxes[face][0][1];
			int ySign = faceAxes[face][1][1];
			int zSign = faceAxes[face][2][1];
			
			// sticker depth along the face axis
			int depth = -1;
			
			// each 'square' on our 3x3 face
			for(int x = -1; x <= 1; x++) {
				for(int y = -1; y <= 1; y++) {
					// Each face starts out in the colour of its own index. Its grid position lies
					// at depth -1 times the normal sign; for example, on FACE_RIGHT the normal
					// entry is axis 0 with sign -1, so every one of its stickers has world x
					// coordinate 1.
					cubeStickers[face][x + 1][y + 1] = face;
					cubeLocations[face][x + 1][y + 1][xAxis] = x * xSign;
					cubeLocations[face][x + 1][y + 1][yAxis] = y * ySign;
					cubeLocations[face][x + 1][y + 1][zAxis] = depth * zSign;
				}
			}
		}	
	}
	
	// thread
	boolean threadRunning = true;
	long lastTickTime;
	Thread thread;
	Random shuffler;
		
	protected void showNotify() {
		// Resetting the tick clock here stops tick replaying, in 10 ms steps, all the time the
		// canvas was hidden.
		lastTickTime = System.currentTimeMillis();
		threadRunning = true;
		thread = new Thread(this);			
		thread.start();
	}
		
	protected void hideNotify() {			
		// The loop in run sees this flag only after its current pass, so the thread ends after at
		// most one more tick and sleep; if showNotify has started a new thread by then, the old
		// one ends all the same.
		threadRunning = false;
	}
	
	public final void run() {
		while(threadRunning && thread == Thread.currentThread()) {
			tick(System.currentTimeMillis());			
			repaint();
			
			// Shuffle turns are issued only once the previous turn has finished animating;
			// serviceRepaints makes the repaint just requested complete before the stickers are
			// permuted.
			if(shufflesPending > 0 && sliceRotateAmount == 0) {
				serviceRepaints();
				shuffleSlice();
				shufflesPending--;
			}
			
			// The 10 ms sleep matches the step size in tick, which catches up on any extra time
			// that elapsed.
			try { Thread.sleep(10);            							
			} catch (InterruptedException e) { }
		}		
	}
	
	// =====================================================================================================
	// polyhedron solid methods =============================================================================
	// =====================================================================================================
		
	// rotates the stickers of a single face by quarter turns
	void rotateFaceStickers(int face, int len) {
		
		// clockwise in the face's own grid, which is anticlockwise as seen from outside the cube
		while(len > 0) {
			// One pass cycles the four corners and the four edges a quarter turn, leaving the
			// centre [1][1] alone; len counts the passes, its sign picks the direction, and zero
			// does nothing.
			int temp = cubeStickers[face][0][0];
			cubeStickers[face][0][0] = cubeStickers[face][0][2];
			cubeStickers[face][0][2] = cubeStickers[face][2][2];
			cubeStickers[face][2][2] = cubeStickers[face][2][0];
			cubeStickers[face][2][0] = temp;
			temp = cubeStickers[face][1][0];
			cubeStickers[face][1][0] = cubeStickers[face][0][1];
			cubeStickers[face][0][1] = cubeStickers[face][1][2];
			cubeStickers[face][1][2] = cubeStickers[face][2][1];
			cubeStickers[face][2][1] = temp;			
			len--;
		}
		
		// anticlockwise in the face's own grid, clockwise as seen from outside
		while(len < 0) {
			int temp = cubeStickers[face][0][0];
			cubeStickers[face][0][0] = cubeStickers[face][2][0];
			cubeStickers[face][2][0] = cubeStickers[face][2][2];
			cubeStickers[face][2][2] = cubeStickers[face][0][2];
			cubeStickers[face][0][2] = temp;
			temp = cubeStickers[face][1][0];
			cubeStickers[face][1][0] = cubeStickers[face][2][1];
			cubeStickers[face][2][1] = cubeStickers[face][1][2];
			cubeStickers[face][1][2] = cubeStickers[face][0][1];
			cubeStickers[face][0][1] = temp;			
			len++;
		}
		
	}
	
	// turns a slice, moving the stickers between neighbouring faces
	void rotateStickers(int axis, int index, int len) {
					
			// for the pole 'bends', the rotation direction varies
			if(index != 0) {
				
				// switch amount and face index to target the appropriate end of the pole
				switch(axis) {
					// A non-zero index is an outer layer, so the face at that end of the axis also
					// spins. The two ends get opposite directions because they face opposite ways,
					// and the middle layer (index 0) moves only the ring below.
					case 0:
						if(index < 0) {
							rotateFaceStickers(FACE_LEFT, len);
						} else if(index > 0) {
							rotateFaceStickers(FACE_RIGHT, -len);
						}
						break;
					case 1:
						if(index < 0) {
							rotateFaceStickers(FACE_TOP, len);
						} else if(index > 0) {
							rotateFaceStickers(FACE_BOTTOM, -len);
						}
						break;
					case 2:
						if(index < 0) {
							rotateFaceStickers(FACE_FRONT, len);
						} else if(index > 0) {
							rotateFaceStickers(FACE_BACK, -len);
						}
						break;
				}						
			}
		
		// outer and pole rotation must rotate the neighbouring faces
		switch(axis) {
				
									
			// x-axis 'pole' rotation
			case 0:
				
				// clockwise
				while(len > 0) {
					// On the x axis, bottom, back and top share a stored index index+1, but
					// FACE_FRONT has local x sign -1, so its row is mirrored to 1-index and read
					// in reverse; for index -1 that is front[2][2-i] paired with bottom[0][i].
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_FRONT][1 - index][2 - i];
						cubeStickers[FACE_FRONT][1 - index][2 - i] = cubeStickers[FACE_BOTTOM][index + 1][i];
						cubeStickers[FACE_BOTTOM][index + 1][i] = cubeStickers[FACE_BACK][index + 1][i];
						cubeStickers[FACE_BACK][index + 1][i] = cubeStickers[FACE_TOP][index + 1][i];
						cubeStickers[FACE_TOP][index + 1][i] = temp;	
					}
					len--;
				}
				
				// anticlockwise
				while(len < 0) {
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_FRONT][1 - index][2 - i];
						cubeStickers[FACE_FRONT][1 - index][2 - i] = cubeStickers[FACE_TOP][index + 1][i];
						cubeStickers[FACE_TOP][index + 1][i] = cubeStickers[FACE_BACK][index + 1][i];
						cubeStickers[FACE_BACK][index + 1][i] = cubeStickers[FACE_BOTTOM][index + 1][i];
						cubeStickers[FACE_BOTTOM][index + 1][i] = temp;	
					}
					len++;
				}				
				
				break;
			
			// y-axis 'pole' rotation
			case 1:
				
				// clockwise
				while(len > 0) {								
					// The four side faces all map local y to world y with sign +1, so the same
					// column index+1 lines up on each of them without any mirroring.
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_FRONT][i][index + 1];							
						cubeStickers[FACE_FRONT][i][index + 1] = cubeStickers[FACE_LEFT][i][index + 1];
						cubeStickers[FACE_LEFT][i][index + 1] = cubeStickers[FACE_BACK][i][index + 1];
						cubeStickers[FACE_BACK][i][index + 1] = cubeStickers[FACE_RIGHT][i][index + 1];
						cubeStickers[FACE_RIGHT][i][index + 1] = temp;	
					}
					len--;
				}
				
				// anticlockwise
				while(len < 0) {
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_FRONT][i][index + 1];							
						cubeStickers[FACE_FRONT][i][index + 1] = cubeStickers[FACE_RIGHT][i][index + 1];
						cubeStickers[FACE_RIGHT][i][index + 1] = cubeStickers[FACE_BACK][i][index + 1];
						cubeStickers[FACE_BACK][i][index + 1] = cubeStickers[FACE_LEFT][i][index + 1];
						cubeStickers[FACE_LEFT][i][index + 1] = temp;	
					}
					len++;
				}				
				break;
				
			// z-axis 'pole' rotation
			case 2:
				
				// clockwise
				while(len > 0) {
					// Each face maps world z to a different local slot and sign, hence the mixed
					// index orders; for index 1 the cycle is right[0][i], bottom[2-i][0],
					// left[2][2-i], top[i][2].
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_RIGHT][1 - index][i];
						cubeStickers[FACE_RIGHT][1 - index][i] = cubeStickers[FACE_BOTTOM][2 - i][1 - index];
						cubeStickers[FACE_BOTTOM][2 - i][1 - index] = cubeStickers[FACE_LEFT][index + 1][2-i];
						cubeStickers[FACE_LEFT][index + 1][2-i] = cubeStickers[FACE_TOP][i][index + 1];
						cubeStickers[FACE_TOP][i][index + 1] = temp;	
					}
					len--;
				}
				
				// anticlockwise
				while(len < 0) {
					for(int i = 0; i < 3; i++) {
						int temp = cubeStickers[FACE_RIGHT][1 - index][i];
						cubeStickers[FACE_RIGHT][1 - index][i] = cubeStickers[FACE_TOP][i][index + 1];
						cubeStickers[FACE_TOP][i][index + 1] = cubeStickers[FACE_LEFT][index + 1][2-i];
						cubeStickers[FACE_LEFT][index + 1][2-i] = cubeStickers[FACE_BOTTOM][2 - i][1 - index];
						cubeStickers[FACE_BOTTOM][2 - i][1 - index] = temp;	
					}
					len++;
				}				
				break;
		}
	}
	
	// single rotation of the containing pole when a pole 'end-cap' is selected
	void rotatePoleH(int len) {
		
		// cannot rotate an already rotating cube
		if(sliceRotateAmount != 0) return;
		
		// get the closest face (y-axis) and the pole being rotated
		sliceRotateAxis = -1;
		sliceRotateIndex = 0;
		// The side face nearest the yaw; the yaw table holds only side faces, so one of the two
		// switch branches below always sets the axis.
		int face = faceFromAngleRY[((((rotateY + 32) & 255) / 64) & 3)];
						
		// where there is a sticker, this determines the pole to select
		switch(face) {
			case FACE_LEFT:
			case FACE_RIGHT:
                        sliceRotateAxis = 0;
                        sliceRotateIndex = selectedStickerX;
                        break;
			case FACE_BACK:
			case FACE_FRONT:
                        sliceRotateAxis = 2;
                        // The selected row is multiplied by the selected face's normal sign to
                        // turn it into a layer index.
                        sliceRotateIndex = selectedStickerY * faceAxes[selectedFace][2][1];
                        break;
		}

		// apply if rotation is required
		if(sliceRotateAxis >= 0) {
			// Takes the sign from the face's faceAxes entry at position sliceRotateAxis, so the
			// turn's direction follows that face's orientation.
			len *= faceAxes[face][sliceRotateAxis][1];
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);
			// The stickers have already moved, so the slice is drawn offset back by 63/256 of a
			// turn and tick brings this to zero; for len 1 that takes 63 ticks, about 0.63 s, when
			// no shuffle is running.
			sliceRotateAmount = -63 * len;										
		}
		
	}
	
	// single rotation of the nearest slice if/when selcted
	void rotateSelectedStickerH(int len) {
		
		// cannot rotate an already rotating cube
		if(sliceRotateAmount != 0) return;
		
		// horizontal turns are around the y-axis
		sliceRotateAxis = 1;
		
		// where there is a sticker, this determines the slice (y) to select
		switch(selectedFace) {
			
			case FACE_BOTTOM:
			case FACE_TOP:
				// On the top or bottom face, a sticker in the centre cross turns the pole in view
				// instead, with the direction flipped for the top; a corner turns the outer y
				// layer next to that face, 1 for bottom and -1 for top.
				if(selectedStickerX == 0 || selectedStickerY == 0) {
					rotatePoleH(selectedFace == FACE_BOTTOM ? len : -len);
					return;	
				}
								
				sliceRotateIndex = selectedFace == FACE_BOTTOM ? 1 : -1;
				
				break;
				
			case FACE_LEFT:
			case FACE_RIGHT:
			case FACE_BACK:
			case FACE_FRONT:							
                // On side faces the sticker's row, -1..1, is also its layer along the world y
                // axis.
                sliceRotateIndex = selectedStickerY;
                break;
		}
		
		
		// apply if rotation is required
		if(sliceRotateAxis >= 0) {			
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);
			sliceRotateAmount = -63 * len;										
		}
	
	}
	
	// single rotation of the containing pole when a pole 'end-cap' is selected
	void rotatePoleV(int len) {
		
		// cannot rotate an already rotating cube
		if(sliceRotateAmount != 0) return;
		
		// get the closest face (y-axis) and the pole being rotated
		sliceRotateAxis = -1;
		sliceRotateIndex = 0;
		// Same yaw-quadrant lookup as rotatePoleH; the axis chosen runs across the view, and
		// because sliceRotateIndex stays 0, only the middle slice turns.
		int face = faceFromAngleRY[((((rotateY + 32) & 255) / 64) & 3)];
						
		// where there is a sticker, this determines the pole to select
		switch(face) {
			case FACE_LEFT:
			case FACE_RIGHT:
			sliceRotateAxis = 2;
                        break;
			case FACE_BACK:
			case FACE_FRONT:
                        sliceRotateAxis = 0;
                        break;
		}

		// apply if rotation is required
		if(sliceRotateAxis >= 0) {
			len *= faceAxes[face][sliceRotateAxis][1];
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);
			sliceRotateAmount = -63 * len;										
		}
		
	}
	
	// vertical rotation of the slice containing the selected sticker
	void rotateSelectedStickerV(int len) {
		
		// cannot rotate an already rotating cube
		if(sliceRotateAmount != 0) return;
		
		// default to no rotation
		sliceRotateAxis = -1;
				
		// where there is a sticker, this determines the axis and length
		switch(selectedFace) {
			
			case FACE_LEFT:
			case FACE_RIGHT:
                sliceRotateAxis = 2;
                break;
								
			case FACE_BACK:
			case FACE_FRONT:
                sliceRotateAxis = 0;
                break;
				
			case FACE_BOTTOM:
			case FACE_TOP:
				if(selectedStickerX == 0 || selectedStickerY == 0) {
					rotatePoleV(len);
					return;
				}
				
				break;			
		}
		
		// apply if rotation is required
		if(sliceRotateAxis >= 0) {
			// Reads the layer that holds the selected sticker from cubeLocations; for example,
			// FACE_FRONT with X = -1 on axis 0 gives -1 × -1 = 1. Top and bottom corners leave the
			// axis at -1, so nothing turns for them.
			sliceRotateIndex = cubeLocations[selectedFace][selectedStickerX + 1][selectedStickerY + 1][sliceRotateAxis];			
			len *= faceAxes[selectedFace][sliceRotateAxis][1];
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);
			sliceRotateAmount = -63 * len;																
		}
		
	}
	
	// rotates the sticker around the centre of its face
	void rotateSelectedStickerR(int len) {
		
		// cannot rotate an already rotating cube
		if(sliceRotateAmount != 0) return;
		
		// default to no rotation
		sliceRotateAxis = -1;
				
		// where there is a sticker, this determines the axis and length
		switch(selectedFace) {
			
			case FACE_LEFT:
			case FACE_RIGHT:
                sliceRotateAxis = 0;
                break;
								
			case FACE_BOTTOM:
			case FACE_TOP:
				sliceRotateAxis = 1;
				break;
				
			case FACE_BACK:
			case FACE_FRONT:
                sliceRotateAxis = 2;
                break;
						
		}
		
		// apply if rotation is required
		if(sliceRotateAxis >= 0) {
			// Picks the outer layer on the selected face's own axis. Faces at the +1 end also
			// negate len, so the call to rotateFaceStickers inside rotateStickers turns the
			// selected face by the caller's original len whichever end it is on.
			switch(selectedFace) {
				case FACE_RIGHT:
				case FACE_BOTTOM:
				case FACE_BACK:
					len *= -1;
					sliceRotateIndex = 1;
					break;
				case FACE_LEFT:
				case FACE_TOP:
				case FACE_FRONT:
                sliceRotateIndex = -1;
                break;
			}
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);			
			sliceRotateAmount = -63 * len;																
		}
		
	}
	
	// responsible for rotation physics and for determining which side is selected
	final void tick(long time) {				
		
		// Holding fire re-shows a cursor whose timeout has run out.
		if(fireHeld && cursorVisible == 0) cursorVisible = 1;
		
		// -------- rotation physics ------------
		
		// lock rotation to game ticks
		while(lastTickTime < time) {
			
			// update cube rotation
			rotateY += rotateDY;
			// The mask keeps yaw in 0..255 in both directions, so -1 wraps to 255.
			rotateY &= 255;
			
			if(rotateDX != 0) {
				// Pitch is read as signed (values over 127 become negative) and a step is accepted
				// only inside -64..63, so the view stops short of straight up or down; for example
				// 63 + 1 = 64 is rejected, while 0 - 1 is stored as 255.
				int newRotateX = rotateX + rotateDX;
				if(newRotateX > 127) newRotateX -= 256;
				if(newRotateX >= -64 && newRotateX < 64) {
					rotateX = newRotateX & 255;
				}
			}
			
			// update slice rotation
			if(sliceRotateAmount > 0) {
				// One step toward zero per 10 ms tick, from either sign.
				sliceRotateAmount--;
			}
			if(sliceRotateAmount < 0) {
				sliceRotateAmount++;
			}
			
			// shuffle rotation
			if(shufflesPending > 0) {
				// During a shuffle there are shufflesPending/10 + 1 extra steps, so with 25
				// pending each tick moves 4 units in all and the turns speed up, slowing to 2
				// units once fewer than 10 remain.
				for(int i = 0; i <= shufflesPending / 10; i++) {
					if(sliceRotateAmount > 0) {
						sliceRotateAmount--;
					}
					if(sliceRotateAmount < 0) {
						sliceRotateAmount++;
					}
				}				
			}
			
			// update cursor timeout
			if(cursorVisible > 0 && !fireHeld) {
				// Holding fire freezes the countdown.
				cursorVisible--;
			}
			
			// Advancing by fixed 10 ms steps until the clock catches up keeps the animation speed
			// the same however late tick is called.
			lastTickTime += 10;
		}		

		// -------- cube selection --------------
		
		// map current view onto an angle value for horizontal straights (going left/right) 
		selectedFace = faceFromAngleRX[(((((rotateX + 32) & 255) / 64) & 3))];
		
		// if we have no selected face, we're looking at one of the side faces
		if(selectedFace == -1) {
            // Looking at a side face, the yaw picks the face and the position within its 64-unit
            // quadrant picks the column: ((angle - 32) & 63) / 24 is 0..2, minus 1. For example
            // rotateY = 10 gives 42 / 24 = 1, so column 0, and rotateY = 40 gives 8 / 24 = 0, so
            // column -1.
            selectedFace = faceFromAngleRY[(((((rotateY + 32) & 255) / 64) & 3))];                  
            selectedStickerX = ((((rotateY - 32) & 63) / 24) - 1);
            selectedStickerY = ((((rotateX - 32) & 63) / 24) - 1);
		} else {					
			switch(selectedFace) {
				case FACE_BOTTOM:
					// Near straight on (sine over 240 of 256) the centre is picked; otherwise the
					// yaw direction, given as a sine and cosine, points at an edge or corner.
					if(sin(rotateX) > 240) {
						selectedStickerX = 0;
						selectedStickerY = 0;
					} else {
						selectedStickerX = sin(-rotateY);
						selectedStickerY = cos(-rotateY);
					}	
					break;
				case FACE_TOP:
					if(sin(rotateX) < -240) {
						selectedStickerX = 0;
						selectedStickerY = 0;
					} else {
						selectedStickerX = -sin(rotateY);
						selectedStickerY = -cos(rotateY);
					}
					break;				
				default:
					selectedStickerX = 0;
					selectedStickerY = 0;
					break;
			}
			
			// convert to -1, 0 or 1
			selectedStickerX /= 128;
			selectedStickerY /= 128;
			if(selectedStickerX < 0) selectedStickerX = -1;
			if(selectedStickerX > 0) selectedStickerX = 1;
			if(selectedStickerY < 0) selectedStickerY = -1;
			if(selectedStickerY > 0) selectedStickerY = 1;					
		}

	}
	
	// trig functions with pre-scaled (*256) lookup LUT
	final int sin(int i) {
		// Masking wraps any angle, including negative ones: sin(-64) reads entry 192, which is
		// -256.
		return trigTable[i&255];
	}

	final int cos(int i) {
		// Cosine is the sine shifted a quarter turn ahead, 64 units.
		return sin(i+64);
	}
	
	// =====================================================================================================
	// quicksort ===========================================================================================
	// =====================================================================================================
    
    void quicksort(int[][] a, int low, int high) {
        // Sorts the rows between low and high inclusive into ascending order of column 1, using
        // the middle row as pivot; both columns are swapped together, so each depth keeps its quad
        // index.
        int i = low, j = high, tempStore, pivot = a[(low + high) / 2][1];
        for (;;) {
            while(a[i][1] < pivot) i++;
            while(a[j][1] > pivot) j--;	
            if (i <= j) {
            	for(int z = 0; z < 2; z++) {
	            	tempStore = a[i][z];
	                a[i][z] = a[j][z];
	                a[j][z] = tempStore;
            	}
                i++;
                j--;
            }
            if (i > j) break;
        }
        // Recurses on each side that still holds more than one row; an empty range is never
        // passed.
        if (low < j) quicksort(a, low, j);
        if (i < high) quicksort(a, i, high);
    }
    
	// =====================================================================================================
	// render ===========================================================================================
	// =====================================================================================================

	// draws and applies rotation matricies
	protected final void paint(Graphics g) {
		
		// clear the buffer
		buffer.setColor(0x000000);
		// Clears the whole buffer to black every frame because all stickers are redrawn from
		// scratch.
		buffer.fillRect(0, 0, scrWidth, scrHeight);

		// reset working data
		quadListIndex = 0;
		
		// set the appropriate rotation matricies for the cube and the slice (if active)
		buildMatrixRX(rotateX, rotateXMatrix);
		buildMatrixRY(rotateY, rotateYMatrix);
		// transformVertex multiplies a row vector by the matrix, so pitch is applied first and yaw
		// second.
		multiplyMatrix(rotateYMatrix, rotateXMatrix, cubeRotateMatrix);
		// sliceRotateAxis keeps its last value after an animation ends; slices are drawn offset
		// only while sliceRotateAmount is also non-zero.
		if(sliceRotateAxis >= 0) {
			switch(sliceRotateAxis) {
				case 0:
					buildMatrixRX(sliceRotateAmount, rotateSMatrix);
					break;
				case 1:
					buildMatrixRY(sliceRotateAmount, rotateSMatrix);
					break;
				case 2:
					buildMatrixRZ(sliceRotateAmount, rotateSMatrix);
					break;
			}
			// Putting the slice matrix first turns the slice about the cube's own axis before the
			// cube's view rotation.
			multiplyMatrix(rotateSMatrix, cubeRotateMatrix, sliceRotateMatrix);			
		}
		
		int x, y, i, k, height, depthSum;
		int stickerX1, stickerX2, stickerY1, stickerY2, stickerX, stickerY;
		int xAxis, yAxis, zAxis, xMul, yMul, zMul;
		int color, shade, cursorX, cursorY;
		long divisor;
		int colorRed, colorGreen, colorBlue;
		int cursorSize = 0;		
		cursorX = -1;
		cursorY = -1;
		boolean inSlice;
				
		// for each face			
		for (int face = 0; face < 6; face++) {							
			
			// load our axis data
			xAxis = faceAxes[face][0][0];
			yAxis = faceAxes[face][1][0];
			zAxis = faceAxes[face][2][0];			
			xMul = faceAxes[face][0][1];
			yMul = faceAxes[face][1][1];
			zMul = faceAxes[face][2][1];
			
			// distance away from origin
			height = -100;
			
			// for each of our 3x3 stickers on the face
			for (x = -1; x <= 1; x++) {
				
				for (y = -1; y <= 1; y++) {
					
					inSlice = false;

					// Each sticker is 52 units wide on a 64-unit grid, leaving a 12-unit gap; for x =
					// 1 it spans 38..90.
					stickerX1 = (-26 + (x * 64));
					stickerX2 = (26 + (x * 64));
					stickerY1 = (-26 + (y * 64));
					stickerY2 = (26 + (y * 64));
					
					// quad vertices
					quadVertices[0][xAxis] = stickerX1 * xMul;
					quadVertices[0][yAxis] = stickerY1 * yMul;
					quadVertices[0][zAxis] = height * zMul;
					
					quadVertices[1][xAxis] = stickerX1 * xMul;
					quadVertices[1][yAxis] = stickerY2 * yMul;
					quadVertices[1][zAxis] = height * zMul;
					
					quadVertices[2][xAxis] = stickerX2 * xMul;
					quadVertices[2][yAxis] = stickerY2 * yMul;
					quadVertices[2][zAxis] = height * zMul;
					
					quadVertices[3][xAxis] = stickerX2 * xMul;
					quadVertices[3][yAxis] = stickerY1 * yMul;
					quadVertices[3][zAxis] = height * zMul;					
					
					// rotate cube slices if active
					if(sliceRotateAxis >= 0 && sliceRotateAmount != 0) {
						// A position turns with the slice when its grid coordinate on the slice
						// axis equals the slice index.
						inSlice = cubeLocations[face][x + 1][y + 1][sliceRotateAxis] == sliceRotateIndex;
					}
					
					// transform all quad vertices
					for (i = 0; i < 4; i++) {
						transformVertex(quadVertices[i], quadVerticesTransformed[i], inSlice ? sliceRotateMatrix : cubeRotateMatrix);					
						// Shifting along z puts the cube, whose extent is about ±100, in front of
						// the eye at the origin.
						quadVerticesTransformed[i][2] += cameraDistance;
					}
					// The normal goes through the same matrix so that shading follows the
					// displayed orientation.
					transformVertex(faceNormals[face], rotatedNormal, inSlice ? sliceRotateMatrix : cubeRotateMatrix);
					
					// sticker colour
					color = stickerPalette[cubeStickers[face][x + 1][y + 1]];								
					
					// load our color data
					shade = (int) (rotatedNormal[2] + 256l) / 2;
					
					// blue
					colorBlue = (((color) & 255) * shade) / 256;
					
					// green				
					color >>= 8;
					// The shade runs from 0 with the normal facing away to 256 facing the viewer,
					// and each byte channel is scaled by shade / 256.
					colorGreen = (((color) & 255) * shade) / 256;
					
					// red
					color >>= 8;
					colorRed = (((color) & 255) * shade) / 256;
					// Clamping keeps each channel within one byte before the three are merged back
					// into an RGB int.
					if(colorRed < 0) colorRed = 0;
					if(colorGreen < 0) colorGreen = 0;
					if(colorBlue < 0) colorBlue = 0;
					if(colorRed > 255) colorRed = 255;
					if(colorGreen > 255) colorGreen = 255;
					if(colorBlue > 255) colorBlue = 255;
					
					// merge colors
					color = (colorRed << 16) + (colorGreen << 8) + (colorBlue);
											
					// depth sum
					depthSum = 0;

					// convert points to screen (only when all are in front of the camera)
					if (quadVerticesTransformed[0][2] > 0 &&
							quadVerticesTransformed[1][2] > 0 &&
							quadVerticesTransformed[2][2] > 0 &&
							quadVerticesTransformed[3][2] > 0)
					{
						for (i = 0; i < 4; i++) {
							// perspective divisor
							divisor = quadVerticesTransformed[i][2] * 256L;
							// viewportSize carries an extra factor of 256 and the divisor does
							// too, so screen offset = coordinate × shorter side / depth; for
							// example 90 × 240 / 350 gives 61 pixels.
							quadVerticesTransformed[i][0] = (scrXCentre + (quadVerticesTransformed[i][0] * viewportSize) / divisor);
							quadVerticesTransformed[i][1] = (scrYCentre + (quadVerticesTransformed[i][1] * viewportSize) / divisor);
							// The sum of the four depths stands in for the quad's distance when
							// sorting.
							depthSum += (int) quadVerticesTransformed[i][2];
						}
                        
						// load vars from transposed vertices
						stickerX1 = (int) quadVerticesTransformed[0][0];
						stickerY1 = (int) quadVerticesTransformed[0][1];
						stickerX2 = (int) quadVerticesTransformed[1][0];
						stickerY2 = (int) quadVerticesTransformed[1][1];
						stickerX = (int) quadVerticesTransformed[2][0];
						stickerY = (int) quadVerticesTransformed[2][1];
						
						// skip face if it's oriented away from us
						int crossProduct = (stickerX2 - stickerX1) * (stickerY - stickerY1) - (stickerY2 - stickerY1) * (stickerX - stickerX1);
						// Cross product of edges 0→1 and 0→2 in screen space; only quads whose
						// projected winding gives a positive value are kept, and the rest are
						// never drawn.
						if(crossProduct > 0) {
						
							// collect the quad
							quadList[quadListIndex][0] = stickerX1;
							quadList[quadListIndex][1] = stickerY1;
							quadList[quadListIndex][2] = stickerX2;
							quadList[quadListIndex][3] = stickerY2;
							quadList[quadListIndex][4] = stickerX;
							quadList[quadListIndex][5] = stickerY;
							quadList[quadListIndex][6] = (int) quadVerticesTransformed[3][0];
							quadList[quadListIndex][7] = (int) quadVerticesTransformed[3][1];
							quadList[quadListIndex][8] = color;						

							// collect information for the add-to-sort phase
							zBuffer[quadListIndex][0] = quadListIndex;
							zBuffer[quadListIndex][1] = depthSum;	
							quadListIndex++;
						}

						// update cursor coordinates
                        if(cursorVisible > 0 && sliceRotateAmount == 0 && face == selectedFace && x == selectedStickerX && y == selectedStickerY) {
                        	// Projects the sticker's centre (grid position × 64) with the same
                        	// matrix; this runs even when the sticker was culled.
                        	quadVertices[0][xAxis] = x * 64 * xMul;
                            quadVertices[0][yAxis] = y * 64 * yMul;
                            quadVertices[0][zAxis] = height * zMul;
                            transformVertex(quadVertices[0], quadVerticesTransformed[0], inSlice ? sliceRotateMatrix : cubeRotateMatrix);
    						quadVerticesTransformed[0][2] += cameraDistance;
    						divisor = quadVerticesTransformed[0][2] * 256L;
                            cursorX = (int) (scrXCentre + (quadVerticesTransformed[0][0] * viewportSize) / divisor);
                            cursorY = (int) (scrYCentre + (quadVerticesTransformed[0][1] * viewportSize) / divisor);
                        }
					}     
          
				}
			}
		}
		
		// draw collected sticker quads
		if(quadListIndex > 0) {
			// The sort is ascending, and drawing from the last row down paints the farthest quads
			// first so nearer ones cover them.
			quicksort(zBuffer, 0, quadListIndex - 1);
			for(i = quadListIndex - 1; i >= 0; i--) {
				k = zBuffer[i][0];
				buffer.setColor(quadList[k][8]);		
				drawQuad(buffer, quadList[k][0], quadList[k][1], quadList[k][2], quadList[k][3], quadList[k][4], quadList[k][5], quadList[k][6], quadList[k][7]);
			}
		}
				
		// draw cursor
		if(cursorVisible > 0 && sliceRotateAmount == 0) {
			// viewportSize / 8192 equals the shorter side / 32, for example 7 pixels on a
			// 240-pixel side, kept within 3..20.
			cursorSize = viewportSize / 8192;
			if(cursorSize < 3) cursorSize = 3;
			if(cursorSize > 20) cursorSize = 20;
			buffer.setColor(0x000000);
			// A black cross three pixels thick is drawn first, then a single-pixel cross in the
			// selected sticker's colour on top, so the cursor shows on any background.
			for(int offset = -1; offset <= 1; offset++) {
				buffer.drawLine(cursorX - cursorSize - 1, cursorY + offset, cursorX + cursorSize + 1, cursorY + offset);
				buffer.drawLine(cursorX + offset, cursorY - cursorSize - 1, cursorX + offset, cursorY + cursorSize + 1);
			}
			// Colour of the selected sticker, taken from cubeStickers, so it matches the sticker
			// under the cursor.
			buffer.setColor(stickerPalette[cubeStickers[selectedFace][selectedStickerX + 1][selectedStickerY + 1]]);
			buffer.drawLine(cursorX - cursorSize, cursorY, cursorX + cursorSize, cursorY);
			buffer.drawLine(cursorX, cursorY - cursorSize, cursorX, cursorY + cursorSize);
		}
					
		// blit the buffer to the screen
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);		
	}									
	
	// transforms the vertex based on the passed transform matrix
	final void transformVertex(long[] vertex, long[] transformedVertex, long[][] transformMatrix) {
		for (int axis = 0; axis < 3; axis++) {
           	// Row vector times matrix; the matrix entries are scaled by 256, so dividing by 256
           	// keeps the result in model units.
           	transformedVertex[axis] = (((vertex[0]) * transformMatrix[0][axis]) + ((vertex[1]) * transformMatrix[1][axis]) + ((vertex[2]) * transformMatrix[2][axis])) / 256;
		}
	}
	
	// sets a matrix to rotate around the X axis
	final void buildMatrixRX(int rotation, long[][] matrix) {
		// The diagonal 256 is 1.0 in this fixed-point scale; the other entries come from the ×256
		// sine table.
		matrix[0][0] = 256;
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[1][0] = 0;
		matrix[1][1] = cos(rotation);
		matrix[1][2] = -sin(rotation);
		matrix[2][0] = 0;
		matrix[2][1] = sin(rotation);
		matrix[2][2] = cos(rotation);
	}
	
	// sets a matrix to rotate around the Y axis
	final void buildMatrixRY(int rotation, long[][] matrix) {
		matrix[0][0] = cos(rotation);
		matrix[0][1] = 0;
		matrix[0][2] = sin(rotation);
		matrix[1][0] = 0;
		matrix[1][1] = 256;
		matrix[1][2] = 0;
		matrix[2][0] = -sin(rotation);
		matrix[2][1] = 0;
		matrix[2][2] = cos(rotation);
	}
	
	// sets a matrix to rotate around the Z axis
	final void buildMatrixRZ(int rotation, long[][] matrix) {
		matrix[0][0] = cos(rotation);
		matrix[0][1] = -sin(rotation);
		matrix[0][2] = 0;
		matrix[1][0] = sin(rotation);
		matrix[1][1] = cos(rotation);
		matrix[1][2] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = 256;
	}
	
	// multi(a, b) -> c
	final void multiplyMatrix(long[][] matrix1, long[][] matrix2, long[][] matrix3) {
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Each product of two ×256 values is divided by 256 once, so the result stays at
				// scale 256.
				matrix3[row][column] = ((matrix1[row][0] * matrix2[0][column]) + (matrix1[row][1] * matrix2[1][column]) + (matrix1[row][2] * matrix2[2][column])) / 256;
			}
		}
	}

	// =====================================================================================================
	// input ===========================================================================================
	// =====================================================================================================
	
	protected final void keyPressed(int keycode) {
		int gameAction = getGameAction(keycode);
    		// Without fire held, the arrows set spin velocities that keyReleased clears; with fire
    		// held, each press makes one quarter turn through the selected sticker, which is
    		// ignored while a turn is still animating.
    		if (gameAction == Canvas.LEFT) { 
    			if(fireHeld) {
    				rotateSelectedStickerH(-1);
    			} else {
					rotateDY = -1;
    			}
    		}
    		else if (gameAction == Canvas.RIGHT) {
    			if(fireHeld) {
    				rotateSelectedStickerH(1);
    			} else {
    				rotateDY = 1; 
    			}
    		}
    		else if (gameAction == Canvas.UP) { 
    			if(fireHeld) {
    				rotateSelectedStickerV(-1);
    			} else {
    				rotateDX = 1;
    			}
    		}
    		else if (gameAction == Canvas.DOWN) {
    			if(fireHeld) {
    				rotateSelectedStickerV(1);
    			} else {
    				rotateDX = -1;
    			}
    		}
    		else if (gameAction == Canvas.FIRE) {
    			fireHeld = true;
    			// Shows the cursor at once; the block below then sets its timeout.
    			cursorVisible = 1;
    		}
    		else if (gameAction == Canvas.GAME_A) {
    			rotateSelectedStickerR(-1);
    		}
    		else if (gameAction == Canvas.GAME_B) {
    			rotateSelectedStickerR(1);
    		}
		// While the cursor is showing, any key resets its timeout to 500 ticks, about 5 s, but a
		// pending shuffle hides it instead.
		if (cursorVisible > 0) {
			if(shufflesPending > 0) {
				cursorVisible = 0;
			}else {
				cursorVisible = 500;
			}
		}
    }
	
	protected final void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Releasing an arrow stops the spin on that axis only.
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) { 
			rotateDX = 0;
		}
		else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) { 
			rotateDY = 0;
		}
		else if (gameAction == Canvas.FIRE) {
			fireHeld = false;			
		}
	}
	
	// =====================================================================================================
	// draw quads ===========================================================================================
	// =====================================================================================================
				
	protected final void drawQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) { 
		
		// draw the outline
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x4, y4);
		g.drawLine(x4, y4, x1, y1);
		
		// escape if only showing lines
		if(!fillTriangles) return;

		// shift the vertices around so that the smallest y value is first
		// this allows the shape to be traversed from top to bottom
		int rotate = 0;
		int tmp;
		// Rotating all four vertices together keeps their winding order; at most three rotations
		// are needed to bring any vertex first.
		while(rotate < 3 && (y2 < y1 || y3 < y1 || y4 < y1)) {
			
			tmp = x1;
			x1 = x2;
			x2 = x3;
			x3 = x4;
			x4 = tmp;
			
			tmp = y1;
			y1 = y2;
			y2 = y3;
			y3 = y4;
			y4 = tmp;
			
			rotate++;
			
		}
		
		// calculate slopes as 16.16 fixed-point values
		int xSlope12 = ((x2 - x1) << 16);
		int ySlope12 = y2 - y1;
		int slope12 = 0;
		// A flat edge keeps slope 0, which avoids dividing by zero; its fill loop runs zero rows.
		if(ySlope12 != 0) {
			slope12 = xSlope12 / ySlope12;
		}
                        
		int xSlope14 = ((x4 - x1) << 16);
		int ySlope14 = y4 - y1;
		int slope14 = 0;
		if(ySlope14 != 0) {
			slope14 = xSlope14 / ySlope14;
		}
                        
		int xSlope23 = ((x3 - x2) << 16);
		int ySlope23 = y3 - y2;
		int slope23 = 0;
		if(ySlope23 != 0) {
			slope23 = xSlope23 / ySlope23;
		}
                        
		int xSlope43 = ((x3 - x4) << 16);
		int ySlope43 = y3 - y4;
		int slope43 = 0;
		if(ySlope43 != 0) {
			slope43 = xSlope43 / ySlope43;
		}
                        
		// fill triangles
		int slope14Mul = 0;
		// Each counter counts rows since the start of its edge, so the edge x is start + ((counter
		// × slope) >> 16).
		int slope12Mul = 0;	
		int slope43Mul = 0; 
		int slope23Mul = 0;
		int y;
		
		// fourth vertex lies above the second and third
		if(y4 <= y2 && y4 <= y3) {
            
            // fill top part
            for (y = y1; y < y4; y++) {
            	// Rows off the top or bottom are skipped, but their counters still advance so
            	// later rows stay aligned.
            	if(y >= 0 && y < scrHeight) {
                	g.drawLine(x1 + ((slope12Mul * slope12) >> 16),y,x1 + ((slope14Mul * slope14) >> 16),y);
            	}
                slope12Mul++;                            
                slope14Mul++;
            }
            
            // Whichever of vertex 2 and vertex 3 is higher decides which edge takes over first on
            // each side.
            if(y2 < y3) {
                
                // middle-1
                for (y = y4; y < y2; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x1 + ((slope12Mul * slope12) >> 16),y,x4 + ((slope43Mul * slope43) >> 16),y);
	            	}
	                slope12Mul++;
	                slope43Mul++;
	                slope14Mul++;
                }
                
                // middle-2
                for (y = y2; y < y3; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x4 + ((slope43Mul * slope43) >> 16),y,x2 + ((slope23Mul * slope23) >> 16),y);
	            	}
	                slope43Mul++;
	                slope23Mul++;
	                slope14Mul++;
	            }
                
            } else {
                
            	// middle-1
                for (y = y4; y < y3; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x1 + ((slope12Mul * slope12) >> 16),y,x4 + ((slope43Mul * slope43) >> 16),y);
	            	}
	                slope12Mul++;
	                slope43Mul++;
	                slope14Mul++;
	            }
                
	            // middle-2
	            for (y = y3; y < y2; y++) {   
	            	if(y >= 0 && y < scrHeight) {
	                g.drawLine(x1 + ((slope12Mul * slope12) >> 16),y,x3 + ((slope23Mul * slope23) >> 16),y);
	            	}
	                slope12Mul++;
	                slope23Mul++;
	                slope14Mul++;
                }   
	            
            }
            
        } else {
            
        	// fill top part
            for (y = y1; y < y2; y++) {     
            	// Vertex 2 lies above vertex 4 here, so the top part is bounded by edges 1→2 and
            	// 1→4 down to y2.
            	if(y >= 0 && y < scrHeight) {
                	g.drawLine(x1 + ((slope12Mul * slope12) >> 16),y,x1 + ((slope14Mul * slope14) >> 16),y);
            	}
                slope12Mul++;                            
                slope14Mul++;
            }
            
            // The lower of vertices 3 and 4 ends the shape, so the right-hand edge switches at
            // whichever comes first.
            if(y3 < y4) {
                
                // middle-1
                for (y = y2; y < y3; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x1 + ((slope14Mul * slope14) >> 16),y,x2 + ((slope23Mul * slope23) >> 16),y);
	            	}
	                slope12Mul++;
	                slope23Mul++;
	                slope14Mul++;
                }
                
                // middle-2
                for (y = y3; y < y4; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x1 + ((slope14Mul * slope14) >> 16),y,x3 + ((slope43Mul * slope43) >> 16),y);
	            	}
	                slope12Mul++;
	                slope43Mul++;
	                slope14Mul++;
	            }
                
            } else {
                
            	// middle-1
                for (y = y2; y < y4; y++) {  
	            	if(y >= 0 && y < scrHeight) {
	                	g.drawLine(x1 + ((slope14Mul * slope14) >> 16),y,x2 + ((slope23Mul * slope23) >> 16),y);
	            	}
	                slope12Mul++;
	                slope23Mul++;
	                slope14Mul++;
	            }
                
	            // middle-2
	            for (y = y4; y < y3; y++) {   
	            	if(y >= 0 && y < scrHeight) {
	                g.drawLine(x2 + ((slope23Mul * slope23) >> 16),y,x4 + ((slope43Mul * slope43) >> 16),y);
	            	}
	                slope23Mul++;
	                slope43Mul++;
	                slope12Mul++;
                }   
	            
            }
            
        }
					
	}

	/**
	 * Count of random turns still to issue; run decrements it after each one.
	 */
	int shufflesPending = 0;
	void shuffle() {
		// Acts as a toggle: calling it during a shuffle cancels the remaining turns.
		if(shufflesPending > 0) {
			shufflesPending = 0;
		} else {
			fireHeld = false;
			// Clearing fireHeld and the cursor stops the arrow keys from turning slices in the
			// middle of the shuffle.
			shufflesPending = 25;
			cursorVisible = 0;
		}
	}
	
	void shuffleSlice() {
		if(sliceRotateAmount == 0) {
			// Created on first use and seeded from the clock.
			if(shuffler == null) shuffler = new Random(System.currentTimeMillis());
			// Masking to 0..255 before % 3 keeps the result non-negative, so axis is 0..2 and
			// index -1..1; (nextInt() & 2) - 1 is always -1 or 1.
			sliceRotateAxis = (shuffler.nextInt() & 255) % 3;
			sliceRotateIndex = ((shuffler.nextInt() & 255) % 3) - 1;
			int len = (shuffler.nextInt() & 2) - 1;
			rotateStickers(sliceRotateAxis, sliceRotateIndex, len);
			sliceRotateAmount = -63 * len;
		}
	}
	
	void select() {
		// Toggles selection mode, and during a shuffle it only clears it.
		if(!fireHeld && shufflesPending == 0) {
			fireHeld = true;
			cursorVisible = 1;
		} else {
			fireHeld = false;
			cursorVisible = 0;
		}
	}

}
