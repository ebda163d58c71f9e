import javax.microedition.lcdui.Graphics;

public class SpriteAnimation extends Renderable {

	private FrameSet frameData;
	private short sequenceIndex = -1;
	private char frameCount; // lower 10 bits of packed sequence data
	private char dataOffset; // uppermost 16 bits of packed sequence data
	private char fraction;
	private short frameIndex;
	private short currentFrame;
	private short lastX;
	private short lastY;
	private byte repeatCount;
	private byte level;
	public byte transform;
	public byte paletteIndex = -1;
	public short posX;
	public short posY;
	public short prevPosX;
	public short prevPosY;

	public SpriteAnimation() {
	}

	public SpriteAnimation(FrameSet aFrameData) {
		frameData = aFrameData;
	}

	public boolean draw(ClipRect aRect) {
		return drawTo(aRect, posX, posY, transform);
	}

	public boolean drawTo(ClipRect aRect, int aX, int aY, int aTransform) {
		aRect.width = 0;
		boolean nonEmpty = false;
		if (frameCount > 0) {
			if (frames == null)
				frames = ClipRect.ensureArray(frames, 1);
			nonEmpty = frameData.fillFrameSlots(getCurrentFrame(), aTransform, frames, (int) paletteIndex) > 0;
			if (nonEmpty) {
				frames[0].copyTo(aRect);
				aRect.x += aX;
				aRect.y += aY;
			}
		}
		return nonEmpty;
	}

	public int collectRegions(int aTransform, ClipRect[] uRects, int aOffset) {
		int i = 0;
		if (frameCount > 0) {
			i = frameData.fillFrameSlots(getCurrentFrame(), aTransform, uRects, aOffset);
		}
		return i;
	}

	public int collectAll(ClipRect[] uRects, int aOffset) {
		return collectRegions((int) transform, uRects, aOffset);
	}

	public void setSequence(int anIndex) {
		sequenceIndex = (short) anIndex;
		int framesPacked = frameData.spriteRefs[anIndex];
		frameCount = (char) (framesPacked & 1023);
		dataOffset = (char) (framesPacked >>> 16);
		repeatCount = (byte) (framesPacked << 16 >> 26);
		resetFrame(0);
		lastX = lastY = 0;
	}

	public int getSequenceIndex() {
		return sequenceIndex;
	}

	public void resetFrame(int aFrame) {
		int frameData = this.frameData.cellData[dataOffset + aFrame];
		int frameX = frameData << 10 >> 22;
		int frameY = frameData << 20 >> 22;
		fraction = '\u0000';
		lastX = (short) frameX;
		lastY = (short) frameY;
		frameIndex = (short) aFrame;
		currentFrame = frameIndex;
		level = (byte) (this.frameData.cellTypes[dataOffset + currentFrame] >> 6 & 3);
	}

	public boolean advance(int aTimeStep) {
		if (repeatCount == 0) {
			prevPosX = posX;
			prevPosY = posY;
			return false;
		}
		if (frameCount == 0)
			return false;

		int timelapse = aTimeStep + (int) fraction;

		int dt = 0;
		int renderOffsetX = 0;
		int renderOffsetY = 0;

		int incrementX = 0;
		int incrementY = 0;

		short nextLevelFrame = frameIndex;
		while (true) {
			dt = frameData.extraData[(frameData.cellTypes[dataOffset + frameIndex] & 0x3F)];

			if (timelapse < dt)
				break;

			timelapse -= dt;

			if (++frameIndex == frameCount) { // last frame, loop back to #0
				if (repeatCount > 0 && --repeatCount == 0) { // last loop
					--frameIndex;
					timelapse = dt;
					break;
				}
				frameIndex = 0; // start loop #0
				// shift the reference position back by the last frame's offset
				int frameData = this.frameData.cellData[dataOffset + (frameCount - 1)];
				lastX -= frameData << 10 >> 22;
				lastY -= frameData << 20 >> 22;
			}

			int frameLevel = frameData.cellTypes[dataOffset + frameIndex] >> 6 & 3;
			if (level > frameLevel) // frames below the current level are skipped
				continue;
			level = (byte) frameLevel;
			nextLevelFrame = frameIndex;
			if (frameLevel == 3) // there is no level higher than #3, just sequence break
				break;
		}

		// first non-interpolated delta
		int packed = frameData.cellData[dataOffset + frameIndex];
		incrementX = packed << 10 >> 22;
		incrementY = packed << 20 >> 22;

		// do interpolation if set, but not on the last frame of the last loop
		if ((packed & 3) > 0 && repeatCount != 0
			&& (frameIndex + 1 != frameCount || repeatCount != 1)) {
			int numerator = 0;
			int romParamsIndex = dataOffset;

			if (frameIndex + 1 == frameCount) {
				// on the last frame the target is this frame's offset plus the first frame's
				renderOffsetX = incrementX;
				renderOffsetY = incrementY;
				romParamsIndex += 0;
			} else
				romParamsIndex += frameIndex + 1;

			renderOffsetX += frameData.cellData[romParamsIndex] << 10 >> 22;
			renderOffsetY += frameData.cellData[romParamsIndex] << 20 >> 22;

			// new fraction in 4.12 fixed point arithmetic
			numerator = (timelapse << 12) / dt;

			// linear interpolation
			incrementX += (numerator * (renderOffsetX - incrementX)) >> 12;
			incrementY += (numerator * (renderOffsetY - incrementY)) >> 12;
		}

		// correct the coordinates with delta from last frame we've rendered
		incrementX -= (int) lastX;
		incrementY -= (int) lastY;

		fraction = (char) timelapse;
		lastX = (short) (renderOffsetX = incrementX + (int) lastX);
		lastY = (short) (renderOffsetY = incrementY + (int) lastY);
		currentFrame = nextLevelFrame;
		prevPosX = posX;
		prevPosY = posY;
		if (transform == 0) {
			posX = (short) (posX + incrementX);
			posY = (short) (posY + incrementY);
		} else {
			if ((transform & 4) == 0) {
				posX = (short) (posX + ((transform & 2) == 0 ? incrementX : -incrementX));
				posY = (short) (posY + ((transform & 1) == 0 ? incrementY : -incrementY));
			} else {
				posX = (short) (posX + ((transform & 1) == 0 ? incrementY : -incrementY));
				posY = (short) (posY + ((transform & 2) == 0 ? incrementX : -incrementX));
			}
		}

		// true while loops remain
		if (repeatCount != 0)
			return true;
		return false;
	}

	public void paint(Graphics g) {
		if (frameData != null && frameCount != 0) {
			int current = frameData.cellData[dataOffset + (int) currentFrame];
			int frame = current >>> 22;
			frameData.paint(g, frame, (int) posX, (int) posY, (int) transform);
			level = 0;
		}
	}

	public void draw(Graphics aG, int dx, int dy, int aTransform) {
		posX = (short) (posX + dx);
		posY = (short) (posY + dy);
		transform = (byte) (transform ^ (byte) aTransform);
		paint(aG);
		posX = (short) (posX - dx);
		posY = (short) (posY - dy);
		transform = (byte) (transform ^ (byte) aTransform);
	}

	public int getCurrentFrame() {
		return frameData.cellData[dataOffset + (int) currentFrame] >>> 22;
	}

	public void setPosX(int newPos) {
		posX = (short) newPos;
	}

	public void setFrameData(FrameSet fs) {
		frameData = fs;

	}

}
