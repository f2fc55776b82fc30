/*
 * Draws a road scene on a canvas: obstacles and bars are projected from their track position to
 * the screen, and the car is drawn as a stack of part sprites tilted by the slope between its rear
 * and front points. Every sprite is named by a packed id whose high half picks one of 23 sheets
 * and whose low half picks an entry. levelBytes maps each sheet to a slot that holds the sheet's
 * image and six per-entry short tables. Lookups load a missing sheet into slot 0 on demand;
 * loadNextSheet walks all sheets in order, and releaseSheet and releaseAll free them.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: draws the road obstacles and the car with its wheels, and loads and frees
// the sprite sheets they use.
public class GameScreen extends GameCanvas implements Runnable {
	public long			startTime;
	public long			frameTime;
	public StringBuffer	logBuffer = null;
	public StringBuffer	text = null;
	public int			clearIndex = 0;
	public Graphics		graphics;
	public Graphics		screenGraphics;
	public byte			activeSlot = 0;
	public byte[]		imageData;
	public byte			loopMode;
	public int 			cursorY;
	public Random 		effectRandom;
	public int  		barWidth;
	public int  		baseHeight;
	public int  		renderDepth;
	/**
	 * Per-parity slope added at each depth step; indexed by carIndex, so it needs at least two
	 * entries.
	 */
	public byte[]		slopeTable;
	/**
	 * Indexed by bits 8..15 of a track position, so it needs 256 entries.
	 */
	public byte[]		waveTable;
	public byte[] 	    amplitudeTable;
	public int  		bufferSize;
	public int  		flatDistance;
	public int  		levelCount;
	public int  		areaOffset;
	public int  		distance;
	/**
	 * Subtracted from every projected curve after >>8, so a larger value shifts the whole scene
	 * left.
	 */
	public int  		cameraPos;
	/**
	 * Camera position along the track, in the same units as the angle argument; depths are
	 * measured from its >>8 value.
	 */
	public int  		cameraAngle;
	public int 		    obstacleOffset;
	/**
	 * The code here reads index 0 (lateral offset), 1 (height above ground, 0 when grounded), 2
	 * (track position), 5 (scales shake and wheel cropping), 7 (flag bits 0x10, 0x20, 0x40, 0x80)
	 * and 12 (tilt correction).
	 */
	public int[]		carState;
	public int[]		envelopeStep;
	/**
	 * Kept between frames: drawCar only recomputes it while carState[1] is 0, so an airborne car
	 * keeps its last value.
	 */
	public int  		bounceState;
	/**
	 * Maps sheet index to slot, or -1 when the sheet is not loaded; the per-slot arrays below are
	 * indexed by that slot.
	 */
	public byte[]		levelBytes;
	public short[][]	frameData;
	public short[][]	animData;
	public short[][]	hitData;
	public short[][]	heightsA;
	public short[][]	collisionData;
	public short[][]	frameIndices;
	public Image[]	    spriteImages;
	public int  		viewportX;
	public int  		viewportY;
	public int  		viewportW;
	public int  		viewportH;
	/**
	 * Next sheet for loadNextSheet; reaches 23 once every sheet has been visited.
	 */
	public int  		loadCount = 0;
	public byte[]		loadState;

	public void drawObstacle(int distance, int speed, int angle, int index) {
		if(index != 8 && index != 9)
		{
			// Depth is the distance ahead of the camera in steps of 256 units, wrapped modulo 512
			// so a track that loops past the camera still gives a positive value; only depths
			// below 96 are drawn.
			int position = angle >> 8;
			int cameraStep = cameraAngle >> 8;
			int depth = position - cameraStep;
			if(depth < 0) {
				depth += 512;
			}
			if(depth < 96) {
				// Picks one of 7 size frames, e.g. depth 40 gives 2; this matches the stride of 7
				// entries per obstacle type below.
				int width = depth / 16;
				if(width > 6) {
					width = 6;
				}
				int carIndex = (angle >> 16) % 2;
				int waveIndex = angle >> 8 & 0xff;
				int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
				// Projects ground height to a screen row from the bottom edge 220; e.g. height 40
				// at depth 16 gives 220 - 640/32 = 200, and greater depth lifts the row.
				int screenY = 220 - (height * depth) / (depth + 16);
				int offsetX = distance >> 8;
				int curve;
				// The curve is a running sum of slopes: up to flatDistance it is slope*d*(d+1)/2,
				// and beyond it areaOffset plus levelCount per step adds to a fresh triangular
				// sum.
				if(depth < flatDistance) {
					curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
				} else {
					int pastNext = depth + 1 - flatDistance;
					int pastFlat = depth - flatDistance;
					curve = areaOffset + levelCount * (depth - flatDistance);
					curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
				}
				// 88 is the centre of the 176-pixel-wide view; curve>>10 gives pixels, and the
				// lateral offset shrinks by 16/(depth+16).
				int screenX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
				// Objects beyond renderDepth get a viewport cut at row bufferSize, while nearer
				// ones get the full 176x220 view; the check on viewportY only skips a call that
				// would change nothing.
				if(((depth > renderDepth) && (viewportY != bufferSize))) {
					setViewport(0, 0, 176, bufferSize - 0);
				}
				else if(viewportY != 220) {
					setViewport(0, 0, 176, 220);
				}
				// Type 5 always uses entries 43..49; other types start at obstacleOffset +
				// index*7.
				if(index == 5) {
					drawClippedSprite(screenX, screenY, 43 + width, graphics, screenGraphics);
				} else {
					drawClippedSprite(screenX, screenY, obstacleOffset + index * 7 + width, graphics, screenGraphics);
				}
			}
		}
		else {
			int position = angle >> 8;
			int cameraStep = cameraAngle >> 8;
			int depth = position - cameraStep;
			if(depth < 0) {
				depth += 512;
			}
			if(depth < 96) {
				int carIndex = (angle >> 16) % 2;
				int waveIndex = angle >> 8 & 0xff;
				int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
				int screenY = 220 - (height * depth) / (depth + 16);
				// Bar height shrinks with depth, e.g. depth 16 gives 64 pixels, a top stripe of
				// 64/6+1 = 11 and a half stripe of 5.
				int barHeight = 2048 / (depth + 16);
				int stripeHeight = barHeight / 6 + 1;
				int halfStripe = stripeHeight >> 1;
				// Beyond renderDepth, a base below row bufferSize is raised to that row and the
				// bar shortened by the same amount, so a bar lying wholly below it ends with a
				// height of zero or less and is skipped.
				if(((depth > renderDepth) && (screenY > bufferSize))) {
					barHeight -= screenY - bufferSize;
					screenY = bufferSize;
				}
				if(barHeight > 0) {
					int leftOffset = -barWidth >> 1;
					int curve = 0;
					if(depth < flatDistance) {
						curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
					} else {
						int pastNext = depth + 1 - flatDistance;
						int pastFlat = depth - flatDistance;
						curve = areaOffset + levelCount * (depth - flatDistance);
						curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
					}
					int screenX = 88 + ((curve >> 10) - (cameraPos >> 8) + (leftOffset * 16) / (depth + 16));
					int scaledWidth = (barWidth * 16) / (depth + 16);
					// If the shortened bar is no taller than its stripe, the stripe fills the
					// whole bar.
					if(((depth > renderDepth) && ((screenY - barHeight + stripeHeight) > bufferSize))) {
						stripeHeight = barHeight;
					}
					if(index == 9) {
						graphics.setColor(0xffffff);
					} else {
						graphics.setColor(0xffff00);
					}
					graphics.fillRect(screenX, screenY - barHeight, scaledWidth, stripeHeight);
					graphics.setColor(0);
					// The clip is saved here so the pattern can be limited to the stripe and the
					// caller's clip put back afterwards.
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					// A stripe starting above the screen is clipped from row 0 instead of a
					// negative row.
					if((screenY - barHeight) < 0) {
						graphics.setClip(screenX, 0, scaledWidth, stripeHeight);
					}
					else {
						graphics.setClip(screenX, screenY - barHeight, scaledWidth, stripeHeight);
					}
					// Checkered pattern on the top stripe of the bar
					for (int step = 0; step < scaledWidth; step += scaledWidth / 8) {
						graphics.fillRect(screenX + step, screenY - barHeight, scaledWidth / 16, halfStripe);
						graphics.fillRect(screenX + step + scaledWidth / 16, (screenY - barHeight) + halfStripe, scaledWidth / 16, halfStripe + 1);
					}
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					// The two posts run from the base to the top of the bar on its left and right
					// edges.
					graphics.drawLine(screenX, screenY, screenX, screenY - barHeight);
					graphics.drawLine(screenX + scaledWidth, screenY, screenX + scaledWidth, screenY - barHeight);
				}
			}
		}
	}

	public void drawCar(int distance) {
		// The car is sampled at two points 512 units behind and ahead of carState[2]; their screen
		// spacing gives the tilt.
		int rear = carState[2] - 512;
		int depth = (rear >> 8) - (cameraAngle >> 8);
		if(depth < 0) {
			depth += 512;
		}
		if(depth < 96) {
			int carIndex = (rear >> 16) % 2;
			// Java's % keeps the sign, so a negative position gives -1, which is moved to 1 to
			// index the two-entry tables.
			if(carIndex < 0) {
				carIndex += 2;
			}
			int waveIndex = 0xff & (rear >> 8);
			int height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
			// The shadow uses the ground height alone, while carY adds the car's height above
			// ground from carState[1].
			int shadowY = 220 - (height * depth) / (depth + 16);
			height += carState[1] >> 8;
			int carY = 220 - (height * depth) / (depth + 16);
			int offsetX = carState[0] >> 8;
			int curve;
			if(depth < flatDistance) {
				curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
			} else {
				int pastNext = depth + 1 - flatDistance;
				int pastFlat = depth - flatDistance;
				curve = areaOffset + levelCount * (depth - flatDistance);
				curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
			}
			int rearX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
			// The same projection is repeated for the front point, reusing depth, carIndex, height
			// and curve.
			depth = ((carState[2] + 512) >> 8) - (cameraAngle >> 8);
			if(depth < 0) {
				depth += 512;
			}
			carIndex = (((carState[2] + 512) >> 16) & 0xffff) % 2;
			waveIndex = 0xff & ((carState[2] + 512) >> 8);
			height = ((waveTable[waveIndex] * amplitudeTable[carIndex]) >> 4) + baseHeight;
			int frontShadowY = 220 - (height * depth) / (depth + 16);
			height += carState[1] >> 8;
			int frontCarY = 220 - (height * depth) / (depth + 16);
			offsetX = carState[0] >> 8;
			if(depth < flatDistance) {
				curve = (slopeTable[carIndex] * depth * (depth + 1)) >> 1;
			} else {
				int pastNext = depth + 1 - flatDistance;
				int pastFlat = depth - flatDistance;
				curve = areaOffset + levelCount * (depth - flatDistance);
				curve += ((slopeTable[carIndex] * pastFlat * pastNext) >> 1);
			}
			int frontX = 88 + ((curve >> 10) - (cameraPos >> 8) + (offsetX * 16) / (depth + 16));
			setViewport(0, 0, 176, 220);
			int bodyY = carY;
			// On the ground the height gap between the rear and front shadows picks the body
			// frame: 7 or more gives 2, under 6 gives 0, exactly 6 gives 1.
			if(carState[1] == 0) {
				bounceState = 1;
				if(shadowY - frontShadowY >= 7) {
					bounceState = 2;
				} else if(shadowY - frontShadowY < 6) {
					bounceState = 0;
				}
			}
			int upperY = carY;
			int lowerY = carY;
			if(bounceState == 0)
			{
				upperY--;
				lowerY++;
				shadowY--;
			} else if(bounceState == 2)
			{
				upperY += 2;
				lowerY--;
				shadowY += 2;
			}
			// sideY and extraY copy upperY after the bounce shift but before the air and shake
			// adjustments below.
			int sideY = upperY;
			int extraY = upperY;
			if(carState[1] > 0) {
				lowerY++;
				sideY++;
				upperY++;
			} else if((carState[7] & 0x20) != 0)
			{
				bodyY++;
			} else {
				// Shake the car parts by speed
				int shake = carState[5] >> 9;
				if(shake > 3) {
					int amount = 1;
					lowerY -= amount * (effectRandom.nextInt() % 2);
					sideY -= amount * (effectRandom.nextInt() % 2);
					upperY -= amount * (effectRandom.nextInt() % 2);
				} else {
					if(shake > 1) {
						shake = 1;
					}
					lowerY -= shake * (effectRandom.nextInt() & 1);
					sideY -= shake * (effectRandom.nextInt() & 1);
					upperY -= shake * (effectRandom.nextInt() & 1);
				}
			}
			int tilt = 0;
			// The horizontal gap between the rear and front points is bucketed into tilt -5..5,
			// e.g. a gap of 12 gives 3 and a gap of -7 gives -2.
			if(rearX - frontX > 0) {
				if(rearX - frontX >= 21) {
					tilt = 5;
				}
				else if(rearX - frontX >= 15) {
					tilt = 4;
				}
				else if(rearX - frontX >= 11) {
					tilt = 3;
				}
				else if(rearX - frontX >= 6) {
					tilt = 2;
				}
				else if(rearX - frontX >= 2) {
					tilt = 1;
				}
			}
			else {
				if(frontX - rearX >= 21) {
					tilt = -5;
				}
				else if(frontX - rearX >= 15) {
					tilt = -4;
				}
				else if(frontX - rearX >= 11) {
					tilt = -3;
				}
				else if(frontX - rearX >= 6) {
					tilt = -2;
				}
				else if(frontX - rearX >= 2) {
					tilt = -1;
				}
			}
			// carState[12] shifts the tilt, e.g. 512 turns 3 into 1; the result is clamped so the
			// part ids below stay within their 11-entry groups.
			tilt = tilt - (carState[12] >> 8);
			if(tilt > 5) {
				tilt = 5;
			} else if(tilt < -5) {
				tilt = -5;
			}
			int upperWheelX = 0;
			int sideWheelX = 0;
			int lowerWheelX = 0;
			int upperWheelY = 0;
			int sideWheelY = 0;
			int lowerWheelY = 0;
			int leftWheel = 0;
			int leftCrop = 0;
			int rightWheel = 0;
			int rightCrop = 0;
			// 65563 is sheet 1, entry 27; with tilt -5..5 it picks entries 22..32. Each part group
			// below is 11 entries apart.
			int upperPart = 65563 + tilt;
			if(tilt >= 0) {
				// For positive tilt the wheel anchors on the part's left edge, and for negative
				// tilt on its right edge, found by adding the part's width.
				upperWheelX = rearX - getOffsetX(upperPart);
			} else {
				upperWheelX = (rearX - getOffsetX(upperPart)) + getWidthAt(upperPart);
			}
			// The wheel's row is the part's row minus its vertical offset plus its height, i.e.
			// the bottom edge of that part.
			upperWheelY = upperY - getFrame(upperPart) + getHeightAt(upperPart);
			int sidePart = 65574 + tilt;
			if(tilt >= 0) {
				sideWheelX = (rearX - getOffsetX(sidePart)) + getWidthAt(sidePart);
			} else {
				sideWheelX = rearX - getOffsetX(sidePart);
			}
			sideWheelY = sideY - getFrame(sidePart) + getHeightAt(sidePart);
			int lowerPart = 65552 + tilt;
			if(tilt >= 0) {
				lowerWheelX = rearX - getOffsetX(lowerPart);
			} else {
				lowerWheelX = (rearX - getOffsetX(lowerPart)) + getWidthAt(lowerPart);
			}
			lowerWheelY = lowerY - getFrame(lowerPart) + getHeightAt(lowerPart);
			if((carState[7] & 0x40) != 0)
			{
				// Wheel sprites come from sheet 0: 35/36 when flag 0x40 is set, otherwise 39/40,
				// alternating with the parity of clearIndex; the right wheel uses the same pair
				// plus 2.
				leftWheel = 35 + (clearIndex & 1);
				// The crop is the wheel height less a carState[5]-based amount (>>6 with the flag,
				// >>7 without); it is clamped to 0 below so no rows are added.
				leftCrop = getHeightAt(leftWheel) - (carState[5] >> 6);
			} else
			{
				leftWheel = 39 + (clearIndex & 1);
				leftCrop = getHeightAt(leftWheel) - (carState[5] >> 7);
			}
			if((carState[7] & 0x80) != 0)
			{
				rightWheel = 35 + (clearIndex & 1);
				rightCrop = getHeightAt(rightWheel) - (carState[5] >> 6);
			} else
			{
				rightWheel = 39 + (clearIndex & 1);
				rightCrop = getHeightAt(rightWheel) - (carState[5] >> 7);
			}
			if(rightCrop < 0) {
				rightCrop = 0;
			}
			if(leftCrop < 0) {
				leftCrop = 0;
			}
			// Parts are drawn back to front: shadow, lower part (only when tilted), upper, side,
			// then the body frame, which sits 11 entries further on for each bounceState step.
			drawClippedSprite(rearX, shadowY, 65541 + tilt, graphics, screenGraphics);
			if(tilt != 0)
			{
				drawClippedSprite(rearX, lowerY, 65552 + tilt, graphics, screenGraphics);
			}
			drawClippedSprite(rearX, upperY, 65563 + tilt, graphics, screenGraphics);
			drawClippedSprite(rearX, sideY, 65574 + tilt, graphics, screenGraphics);
			drawClippedSprite(rearX, bodyY, 65585 + tilt + bounceState * 11, graphics, screenGraphics);
			// Flag 0x10 adds two more part layers at the unshaken row.
			if((carState[7] & 0x10) != 0)
			{
				drawClippedSprite(rearX, extraY, 65618 + tilt, graphics, screenGraphics);
				drawClippedSprite(rearX, extraY, 65629 + tilt, graphics, screenGraphics);
			}
			// Wheels are drawn only when carState[1] is 0 or less; each is shifted down by its
			// crop and has that many top rows cut off.
			if(carState[1] <= 0)
			{
				if(tilt >= 0) {
					drawSpriteClipped(sideWheelX, sideWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				} else {
					drawSpriteClipped(sideWheelX, sideWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				}
				if(tilt >= 0) {
					drawSpriteClipped(upperWheelX, upperWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				} else {
					drawSpriteClipped(upperWheelX, upperWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				}
				// The lower wheel is drawn only when tilted, matching the lower part drawn above.
				if(tilt > 0)
				{
					drawSpriteClipped(lowerWheelX, lowerWheelY + leftCrop, leftWheel, graphics, screenGraphics, 0, leftCrop, 256, 256);
				} else
				if(tilt < 0)
				{
					drawSpriteClipped(lowerWheelX, lowerWheelY + rightCrop, rightWheel + 2, graphics, screenGraphics, 0, rightCrop, 256, 256);
				}
			}
		}
	}

	public int getSheetCount() {
		return 23;
	}

	public boolean loadNextSheet() {
		// A sheet with a non-negative slot is loaded into that slot; sheets marked -1 are skipped
		// but still counted.
		if(levelBytes[loadCount] >= 0) {
			loadSheet(loadCount, levelBytes[loadCount]);
		}
		loadCount++;
		// Returns true on the 23rd call, once every sheet has been visited.
		return loadCount == 23;
	}

	public void releaseAll() {
		// i serves both as slot for the per-slot arrays and as sheet index for levelBytes, so
		// every slot and every mapping is cleared.
		for(int i = 0; i < 23; i++) {
			spriteImages[i] = null;
			frameData[i] = null;
			animData[i] = null;
			hitData[i] = null;
			heightsA[i] = null;
			collisionData[i] = null;
			frameIndices[i] = null;
			levelBytes[i] = -1;
		}
		System.gc();
	}

	public void releaseSheet(int index) {
		// levelBytes gives the slot; only the slot's data and this sheet's mapping are cleared.
		byte slot = levelBytes[index];
		if(slot >= 0) {
			spriteImages[slot] = null;
			frameData[slot] = null;
			animData[slot] = null;
			hitData[slot] = null;
			heightsA[slot] = null;
			collisionData[slot] = null;
			frameIndices[slot] = null;
			levelBytes[index] = -1;
			System.gc();
		}
	}

	public int ensureSheet(int index) {
		// A sheet already mapped to slot 1 or higher is returned as is.
		if(levelBytes[index] > 0) {
			return levelBytes[index];
		}
		// The first empty slot from 1 to 22 is used; if none is free, slot 0 is reused.
		for(int i = 1; i < 23; i++) {
			if(spriteImages[i] == null) {
				return loadSheet(index, i);
			}
		}
		return loadSheet(index, 0);
	}

	// Loads sheet "index" into "slot", retrying until it succeeds.
	public int loadSheet(int index, int slot) {
		// Returns at once when the sheet is already in this slot with its image present.
		if(levelBytes[index] == (byte) slot && spriteImages[slot] != null) {
			return slot;
		}
		for(boolean flag = false; !flag;) {
			// Any sheet that held this slot loses its mapping before the slot is refilled.
			for(int other = 0; other < 23; other++) {
				if(levelBytes[other] == slot) {
					levelBytes[other] = -1;
				}
			}
			spriteImages[slot] = null;
			frameData[slot] = null;
			animData[slot] = null;
			hitData[slot] = null;
			heightsA[slot] = null;
			collisionData[slot] = null;
			frameIndices[slot] = null;
			System.gc();
			try {
				// After a 436-byte header: one 16-bit entry count per sheet, then 12-byte entries
				InputStream inputstream = getClass().getResourceAsStream("D0");
				inputstream.skip(436L);
				int entriesBefore = 0;
				// Counts are little-endian 16-bit values; summing those of earlier sheets gives
				// how many entries to skip.
				for(int i = 0; i < index; i++) {
					int count = (inputstream.read() | inputstream.read() << 8);
					entriesBefore += count;
				}
				int entryCount = (inputstream.read() | inputstream.read() << 8);
				// Skips the counts of later sheets, two bytes each; e.g. index 2 skips (23-2-1)*2
				// = 40 bytes.
				for(int i = 0; i < (23 - index - 1) * 2; i++) {
					inputstream.read();
				}
				// If sheets 0 and 1 hold 10 and 5 entries, sheet 2's entries start 15*12 = 180
				// bytes further on.
				inputstream.skip(entriesBefore * 12);
				frameData[slot] = new short[entryCount];
				animData[slot] = new short[entryCount];
				hitData[slot] = new short[entryCount];
				heightsA[slot] = new short[entryCount];
				collisionData[slot] = new short[entryCount];
				frameIndices[slot] = new short[entryCount];
				// Each 12-byte entry holds six little-endian shorts in the order of the six
				// arrays.
				for(int entry = 0; entry < entryCount; entry++) {
					frameData[slot][entry] = (short) inputstream.read();
					frameData[slot][entry] |= inputstream.read() << 8;
					animData[slot][entry] = (short) inputstream.read();
					animData[slot][entry] |= inputstream.read() << 8;
					hitData[slot][entry] = (short) inputstream.read();
					hitData[slot][entry] |= inputstream.read() << 8;
					heightsA[slot][entry] = (short) inputstream.read();
					heightsA[slot][entry] |= inputstream.read() << 8;
					collisionData[slot][entry] = (short) inputstream.read();
					collisionData[slot][entry] |= inputstream.read() << 8;
					frameIndices[slot][entry] = (short) inputstream.read();
					frameIndices[slot][entry] |= inputstream.read() << 8;
				}
				inputstream.close();
				spriteImages[slot] = Image.createImage("/Z/BS" + index + ".png");
				flag = true;
				// The mapping is set only after the image has loaded, so a failed attempt leaves
				// the sheet unmapped.
				levelBytes[index] = (byte)slot;
			}
			catch(Exception e) {
				flag = false;
			}
		}
		return slot;
	}

	// Sprite ids hold the sheet in the high 16 bits and the entry in the low 16 bits.
	public int getOffsetX(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int slotindex = levelBytes[sheetIndex];
		if(slotindex < 0) {
			// A missing sheet is loaded into slot 0, evicting whichever sheet was there.
			slotindex = loadSheet(sheetIndex, 0);
		}
		return (int) collisionData[slotindex][objectIndex];
	}

	/**
	 * Returns the entry's vertical offset, which drawCar subtracts from a row.
	 */
	public int getFrame(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		return (int) frameIndices[index][objectIndex];
	}

	public int getWidthAt(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		// Bit 15 is kept as a flag, so only the low 15 bits are the width.
		int width = hitData[index][objectIndex] & 0x7fff;
		return width;
	}

	public int getHeightAt(int scalableImageIndex) {
		int sheetIndex = scalableImageIndex >> 16;
		int objectIndex = scalableImageIndex & 0xffff;
		int index = levelBytes[sheetIndex];
		if(index < 0) {
			index = loadSheet(sheetIndex, 0);
		}
		int height = heightsA[index][objectIndex] & 0x7fff;
		return height;
	}

	/**
	 * Only records the rectangle; drawObstacle compares viewportY against it before calling again.
	 */
	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportW = width;
		viewportH = height;
	}

	// Crops the sprite entry for one draw, then restores it.
	public void drawSpriteClipped(int screenX, int screenY, int packedIndex,
			Graphics graphics, Graphics target, int offsetX, int offsetY,
			int maxWidth, int maxHeight) {
		int sheetIndex = packedIndex >> 16;
		int objectIndex = packedIndex & 0xffff;
		int slotIndex = levelBytes[sheetIndex];
		if(slotIndex < 0) {
			slotIndex = loadSheet(sheetIndex, 0);
		}
		// Negative offsets are treated as 0, so the sprite can only be cropped, never grown.
		if(offsetX < 0) {
			offsetX = 0;
		}
		if(offsetY < 0) {
			offsetY = 0;
		}
		short w = hitData[slotIndex][objectIndex];
		short h = heightsA[slotIndex][objectIndex];
		// The source origin moves by the offset and the size shrinks by it, keeping bit 15; e.g. a
		// height of 20 with offsetY 6 starts 6 rows lower and is 14 high.
		frameData[slotIndex][objectIndex] += offsetX;
		animData[slotIndex][objectIndex] += offsetY;
		hitData[slotIndex][objectIndex] = (short) ((hitData[slotIndex][objectIndex] & 0x8000) | (hitData[slotIndex][objectIndex] & 0x7fff) - offsetX);
		heightsA[slotIndex][objectIndex] = (short) ((heightsA[slotIndex][objectIndex] & 0x8000) | (heightsA[slotIndex][objectIndex] & 0x7fff) - offsetY);
		if((hitData[slotIndex][objectIndex] & 0x7fff) > maxWidth) {
			hitData[slotIndex][objectIndex] = (short) ((hitData[slotIndex][objectIndex] & 0x8000) | maxWidth);
		}
		if((heightsA[slotIndex][objectIndex] & 0x7fff) > maxHeight) {
			heightsA[slotIndex][objectIndex] = (short) ((heightsA[slotIndex][objectIndex] & 0x8000) | maxHeight);
		}
		drawClippedSprite(screenX, screenY, packedIndex, graphics, target);
		// The entry tables are shared by every draw, so they must be restored right after this
		// one; the saved w and h restore width and height exactly.
		frameData[slotIndex][objectIndex] -= offsetX;
		animData[slotIndex][objectIndex] -= offsetY;
		hitData[slotIndex][objectIndex] = w;
		heightsA[slotIndex][objectIndex] = h;
	}

}
