/*
 * Runs bytecode scripts as cooperative frames. addBlock stores each script in a slot and keeps
 * blockOrder sorted by the script id in its header; spawnFrame or the RUN and START opcodes create
 * a frame for a block. Each runFrames call gives every live frame one turn, and a frame runs until
 * it yields, sleeps, waits for a child, returns or runs past its code. A frame is one int array
 * holding its registers, locals and operand stack, and is addressed by an id that packs a serial
 * above its slot index, so a reused slot does not match an old id. UGET, UINVOKE and CUINVOKE call
 * the Drawable handler, which reads operands through readByte, readShort and readInt and pushes
 * results with pushToFrame while that frame is current.
 */
package unnamed;

public final class ActionScriptVm
{
	public final static int CS_OPCODE_PUSH8 = 1;
	public final static int CS_OPCODE_PUSH16 = 2;
	public final static int CS_OPCODE_PUSH32 = 3;
	public final static int CS_OPCODE_PUSHL = 4;
	public final static int CS_OPCODE_POPL = 5;
	public final static int CS_OPCODE_PUSHG = 6;
	public final static int CS_OPCODE_POPG = 7;
	public final static int CS_OPCODE_POP = 8;
	public final static int CS_OPCODE_ADD = 9;
	public final static int CS_OPCODE_SUB = 10;
	public final static int CS_OPCODE_MUL = 11;
	public final static int CS_OPCODE_DIV = 12;
	public final static int CS_OPCODE_MOD = 13;
	public final static int CS_OPCODE_JZ = 14;
	public final static int CS_OPCODE_JNZ = 15;
	public final static int CS_OPCODE_JMP = 16;
	public final static int CS_OPCODE_CMPG = 17;
	public final static int CS_OPCODE_CMPGE = 18;
	public final static int CS_OPCODE_CMPL = 19;
	public final static int CS_OPCODE_CMPLE = 20;
	public final static int CS_OPCODE_CMPE = 21;
	public final static int CS_OPCODE_CMPNE = 22;
	public final static int CS_OPCODE_RUN = 23;
	public final static int CS_OPCODE_START = 24;
	public final static int CS_OPCODE_CUINVOKE = 25;
	public final static int CS_OPCODE_UINVOKE = 26;
	public final static int CS_OPCODE_PAUSE = 27;
	public final static int CS_OPCODE_RET = 28;
	public final static int CS_OPCODE_NOP = 29;
	public final static int CS_OPCODE_UGET = 31;
	public final static int CS_OPCODE_USET = 32;
	public final static int CS_OPCODE_PRINT = 33;
	public final static int CS_OPCODE_PRINTST = 34;
	public final static int CS_OPCODE_BAND = 35;
	public final static int CS_OPCODE_BOR = 36;
	public final static int CS_OPCODE_BNOT = 37;
	public final static int CS_OPCODE_BXOR = 38;
	public final static int CS_OPCODE_XOR = 39;
	public final static int CS_OPCODE_NOT = 40;
	public final static int CS_OPCODE_SHL = 41;
	public final static int CS_OPCODE_SHR = 42;
	public final static int CS_OPCODE_SUSPEND = 43;
	public final static int CS_OPCODE_SLEEP = 44;
	public final static int CS_OPCODE_SLEEPF = 45;
	public final static int CS_OPCODE_SWITCH = 46;
	public final static int CS_OPCODE_RESUME = 47;
	public final static int CS_OPCODE_KILL = 48;
	public final static int CS_OPCODE_GETCPID = 49;
	
	/**
	 * Each frame is one int array: these header slots, then the locals from V_START, then the
	 * operand stack, which starts at R_SRBP and is empty while R_ESP equals R_SRBP - 1.
	 */
	public final static short CS_FRAME_R_IP = 0;/* instruction pointer offset */
	public final static short CS_FRAME_R_BLOCK = 1;/* execution code block */
	public final static short CS_FRAME_R_FID = 2;/* index in the frame order */
	public final static short CS_FRAME_R_SID = 3;/* callframe's serial id*/
	public final static short CS_FRAME_R_CALLER = 4;/* the calling frame id, if any */
	public final static short CS_FRAME_R_FLAGS = 5;/* execution flags */
	public final static short CS_FRAME_R_DELAY_TS = 6;/* wake-up timestamp or remaining sleep cycles */
	public final static short CS_FRAME_R_SRBP = 7;/* sub-routine base stack pointer */
	public final static short CS_FRAME_R_ESP = 8;/* ESP has to be last element */
	public final static short CS_FRAME_V_START = 9;/* start of frame local variables */
	
	public final static int CS_VM_FLAG_HALT = 1;/* stop the decode loop after the current instruction */
	public final static int CS_VM_FLAG_ISRUNNING = 2;/* vm is running */
	public final static int CS_VM_FLAG_FRAMESADDED = 4;/* frames were created; the slot count must be re-read */
	public final static int CS_VM_FLAG_STOPACTIONSCRIPT = 8;/* we must stop any further action script execution */
	
	/**
	 * Bits of a frame's R_FLAGS; while WAITCHILD is set, bits 16 and up hold the slot of the
	 * awaited child.
	 */
	public final static int CS_FRAME_FLAG_SUSPENDED = 1;/* frame is suspended */
	public final static int CS_FRAME_FLAG_WAITCHILD = 2;/* frame waits for the frame it ran */
	public final static int CS_FRAME_FLAG_SLEEP = 4;/* frame sleeps until a timestamp */
	public final static int CS_FRAME_FLAG_SLEEPF = 8;/* frame sleeps for a number of cycles */
	
	public final static int CS_VM_BLOCK_COUNT = 0xff;/* 255 */
	public final static int CS_VM_FRAME_CACHE_SIZE = 0xff;
	
	/**
	 * Also what popValue and peekValue return on an empty stack, and the savedIp value meaning the
	 * frame was released.
	 */
	public final static int UNSET = -1;/* unset value */
	
	
	/**
	 * Bit 1 turns on the unknown-opcode message printed by runFrames.
	 */
	private static int debugFlags = 31;
	/**
	 * Script copies indexed by slot, with null marking a free slot. Each block starts with a
	 * nine-byte header: marker 0x03, script id in bytes 1-2, total length in 3-4, stack size in
	 * 5-6, and two counts at 7 and 8 whose sum is the local area size; byte 7 is also how many
	 * values are popped in as arguments and pushed back on release.
	 */
	private byte[][] codeBlocks;
	/* keep code blocks sorted for easy search */
	private int blockOrder[];
	/**
	 * Number of live blocks and of valid entries at the front of blockOrder, which hold slot
	 * indices sorted by signed script id.
	 */
	private int blockCount;
	/**
	 * Slot of the newest block; slot searches start just after it and wrap, so from UNSET the
	 * first block lands in slot 0.
	 */
	private int lastBlockSlot;
	
	/**
	 * Frame arrays indexed by slot, the low 16 bits of a frame id; null marks a free slot.
	 */
	private int[][] callFrames;
	/* execution order of the callFrames */
	private int frameOrder[];
	/**
	 * Live frames only; frameOrderLength also counts UNSET gaps left by releaseFrame until
	 * runFrames compacts them, and createFrame checks the cache size against frameOrderLength.
	 */
	private int frameCount;
	private int frameOrderLength;
	/**
	 * Goes into the upper 16 bits of each new frame id; clearFrames keeps it counting.
	 */
	private int frameSerial;
	private int lastFrameSlot;
	
	private int vmFlags;
	
	private int[] registers;
	private int registerCount;
	
	/**
	 * Set by each UINVOKE or CUINVOKE; true makes the read methods take operands from the code
	 * bytes after the method byte instead of the stack.
	 */
	private boolean readingInline;
	/**
	 * Frame being run by runFrames, null between turns; the read and push methods used by the
	 * handler work on it.
	 */
	private int[] currentFrame;
	private Drawable callbackHandler;
	
	/**
	 * Set to 1 only while the unknown-opcode message prints, then back to UNSET.
	 */
	private int errorState;
	
	
	public ActionScriptVm() {
		String[] opcodeNames = new String[] {
			"NOP     ",/*0x00*/
			"PUSH8   ",/*0x01*/
			"PUSH16  ",/*0x02*/
			"PUSH32  ",/*0x03*/
			"PUSHL   ",/*0x04*/
			"POPL    ",/*0x05*/
			"PUSHG   ",/*0x06*/
			"POPG    ",/*0x07*/
			"POP     ",/*0x08*/
			"ADD     ",/*0x09*/
			"SUB     ",/*0x0a*/
			"MUL     ",/*0x0b*/
			"DIV     ",/*0x0c*/
			"MOD     ",/*0x0d*/
			"JZ      ",/*0x0e*/
			"JNZ     ",/*0x0f*/
			"JMP     ",/*0x10*/
			"CMPG    ",/*0x11*/
			"CMPGE   ",/*0x12*/
			"CMPL    ",/*0x13*/
			"CMPLE   ",/*0x14*/
			"CMPE    ",/*0x15*/
			"CMPNE   ",/*0x16*/
			"RUN     ",/*0x17*/
			"START   ",/*0x18*/
			"CUINVOKE",/*0x19*/
			"UINVOKE ",/*0x1A*/
			"PAUSE   ",/*0x1B*/
			"RET     ",/*0x1C*/
			"NOP     ",/*0x1D*/
			"WAIT    ",/*0x1E*/
			"UGET    ",/*0x1F*/
			"USET    ",/*0x20*/
			"PRINT   ",/*0x21*/
			"PRINTST ",/*0x22*/
			"BAND    ",
			"BOR     ",
			"BNOT    ",
			"BXOR    ",
			"XOR     ",
			"NOT     ",
			"SHL     ",
			"SHR     ",
			"SUSPEND ",
			"SLEEP   ",
			"SLEEPF  ",
			"SWITCH  ",
			"RESUME  ",
			"KILL    ",
			"GETCPID ",
		};
		
		
		this.vmFlags = 0;
		// Three registers shared by every frame; PUSHG and POPG operands index them.
		this.registerCount = 3;

		if (this.registerCount > 0) {
			this.registers = new int[registerCount];
		} else {
			this.registers = null;
		}
		
		this.callbackHandler = null;

		initCodeBlocks();
		initCallFrames();
	}
	
	private void initCodeBlocks() {
		this.codeBlocks = new byte[CS_VM_BLOCK_COUNT][];
		for(int i = 0; i < CS_VM_BLOCK_COUNT; i++) {
			this.codeBlocks[i] = null;
		}
		
		this.blockOrder = new int[CS_VM_BLOCK_COUNT];
		this.blockCount = 0;
		this.lastBlockSlot = UNSET;
	}
	
	/**
	 * Returns UNSET when the first byte is not 0x03 or the id is already loaded; otherwise copies
	 * the header's length of bytes into a free slot and returns the id. Example: with ids 5 and 9
	 * loaded, adding 7 stops the scan at index 1, shifts 9 up and puts the new slot at
	 * blockOrder[1].
	 */
	public final int addBlock(byte[] script) {
		int length;
		byte[] block;

		if (script[0] != 0x03)
			return UNSET;

		int scriptId = combineBytes(script[1], script[2]);
		int insertAt;

		for (insertAt = 0; insertAt < blockCount;) {
			if (scriptId == combineBytes(codeBlocks[blockOrder[insertAt]][1], codeBlocks[blockOrder[insertAt]][2])) {
				return UNSET;
			} else if (scriptId < combineBytes(codeBlocks[blockOrder[insertAt]][1], codeBlocks[blockOrder[insertAt]][2])) {
				break;
			} else {
				insertAt++;
			}
		}
		int blockSlot;

		// The mask makes the length unsigned, so header bytes 0x80 0x00 give 32768 instead of
		// -32768.
		length = combineBytes(script[3], script[4]) & 0xFFFF;
		block = new byte[length];
		System.arraycopy(script, 0, block, 0, length);

		blockSlot = lastBlockSlot;
		
		// Round-robin search for a free slot, starting after the last one used.
		do {
			blockSlot = (blockSlot + 1) % CS_VM_BLOCK_COUNT;
		} while(this.codeBlocks[blockSlot] != null);
		
		this.codeBlocks[blockSlot] = block;

		lastBlockSlot = blockSlot;
		
		// Shift later entries up by one so blockOrder stays sorted.
		for (int i = blockCount; i > insertAt; i--) {
			blockOrder[i] = blockOrder[i - 1];
		}
		blockOrder[insertAt] = blockSlot;
		blockCount++;

		return scriptId;
	}

	/**
	 * Each releaseBlock also ends the frames running that block and shrinks blockOrder.
	 */
	public final void clearBlocks() {
		for (int i = 0; i < CS_VM_BLOCK_COUNT; i++) {
			if (this.codeBlocks[i] != null) {
				releaseBlock(i);
			}
		}
		lastBlockSlot = UNSET;
	}

	/**
	 * An unknown id gives UNSET, which releaseBlock ignores.
	 */
	public final void removeBlock(int scriptId) {
		int blockSlot = findBlockSlot(scriptId);

		releaseBlock(blockSlot);
	}

	/**
	 * Ends every frame that runs this block, then removes the slot from blockOrder and frees it.
	 */
	private void releaseBlock(int blockSlot) {
		int blockIndex, scriptId, orderSlot;

		if ((blockSlot < 0) || (blockSlot >= CS_VM_BLOCK_COUNT)) {
			return;
		}
		if (codeBlocks[blockSlot] == null) {
			return;
		}
		scriptId = (this.codeBlocks[blockSlot] == null) ? UNSET : combineBytes(this.codeBlocks[blockSlot][1], this.codeBlocks[blockSlot][2]);

		// scriptId now holds the block slot, which is what frames store in R_BLOCK.
		scriptId = findBlockSlot(scriptId);

		if ((scriptId != UNSET)&&(this.frameCount != 0)) {
			/* Find any frame to the code block. */
			for(orderSlot = 0; orderSlot < this.frameOrderLength; orderSlot++){
				if(this.frameOrder[orderSlot] != UNSET){
					if(this.callFrames[this.frameOrder[orderSlot] & 0xFFFF][ActionScriptVm.CS_FRAME_R_BLOCK] == scriptId){
						releaseFrame(callFrames[this.frameOrder[orderSlot] & 0xFFFF][ActionScriptVm.CS_FRAME_R_SID]);
					}
				} /* if unset */
			}/* for all frame order slots */
		}/* any frame for the current block? */

		// Find the slot's position in blockOrder, then close the gap by shifting the rest down.
		for (blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			if (blockOrder[blockIndex] == blockSlot) {
				break;
			}
		}
		for (; blockIndex < blockCount - 1;) {
			blockOrder[blockIndex] = blockOrder[blockIndex + 1];
			blockIndex++;
		}
		blockCount--;

		codeBlocks[blockSlot] = null;
	}

	/**
	 * Binary search of blockOrder by script id; returns the block slot, not the order index, or
	 * UNSET. Example: ids [3, 8, 12] and id 12: mid 1 (8) moves left to 2, then mid 2 matches.
	 */
	private int findBlockSlot(int scriptId) {
		int mid;
		int midId;
		int left = 0;
		int right = blockCount - 1;

		while (right >= left) {
			mid = left + (right - left) / 2;
			midId = combineBytes(codeBlocks[blockOrder[mid]][1], codeBlocks[blockOrder[mid]][2]);
			if (scriptId < midId) {
				right = mid - 1;
			} else if (scriptId > midId) {
				left = mid + 1;
			} else {
				return blockOrder[mid];
			}
		}

		return UNSET;
	}
	
	private void initCallFrames() {
		this.callFrames = new int[CS_VM_FRAME_CACHE_SIZE][];
		for(int i = 0; i < CS_VM_FRAME_CACHE_SIZE; i++){
			this.callFrames[i] = null;
		}
		
		this.frameOrder = new int[CS_VM_FRAME_CACHE_SIZE];
		this.frameOrderLength = 0;
		this.frameCount = 0;
		this.lastFrameSlot = UNSET;
		
		/* start from 0 another time */
		this.frameSerial = 0;
	}
	
	/**
	 * Starts a frame with no caller and returns its id, or UNSET when the id is unknown or
	 * frameOrder is full; args fill the first argCount locals.
	 */
	public final int spawnFrame(int scriptId, int[] args, int argCount) {
		int blockSlot;

		blockSlot = findBlockSlot(scriptId);

		return createFrame(blockSlot, UNSET, args, argCount);
	}
	
	private int createFrame(int blockSlot, int caller, int[] args, int argCount) {
		byte[] codeBlock;
		int[] frame;
		int frameStackSize;
		int frameId;
		int frameSlot, orderSlot;

		if (blockSlot < 0 || blockSlot >= CS_VM_BLOCK_COUNT || codeBlocks[blockSlot] == null) {
			return UNSET;
		}
		if (this.frameOrderLength >= CS_VM_FRAME_CACHE_SIZE) {
			return UNSET;
		}
		codeBlock = codeBlocks[blockSlot];
		// Locals take bytes 7 + 8 slots and the stack the size in bytes 5-6; e.g. 16, 2 and 3 give
		// 21 ints after the header.
		frameStackSize = combineBytes(codeBlock[5], codeBlock[6]) + codeBlock[7] + codeBlock[8];

		frameSlot = lastFrameSlot;
		
		do {
			frameSlot = (frameSlot + 1) % CS_VM_FRAME_CACHE_SIZE;
		} while(this.callFrames[frameSlot] != null );
		
		this.lastFrameSlot = frameSlot;
		this.callFrames[frameSlot] = new int[CS_FRAME_V_START + frameStackSize];

		// Example: serial 3 in slot 5 gives 0x30005; findFrame masks out slot 5 and compares the
		// whole id, rejecting a frame that reused the slot.
		frameId = (this.frameSerial++ << 16) | (frameSlot & 0xFFFF);
		orderSlot = this.frameOrderLength;
		this.frameOrder[orderSlot] = frameId;
		this.frameOrderLength++;
		this.frameCount++;

		// R_IP starts at 9, the first byte after the header; R_FID records where the id sits in
		// frameOrder so releaseFrame can clear that entry.
		frame = this.callFrames[frameSlot];

		/* Set up the frame */
		frame[ActionScriptVm.CS_FRAME_R_IP] = 9;

		frame[ActionScriptVm.CS_FRAME_R_BLOCK] = blockSlot;

		frame[ActionScriptVm.CS_FRAME_R_FID] = orderSlot;
		frame[ActionScriptVm.CS_FRAME_R_SID] = frameId;
		frame[ActionScriptVm.CS_FRAME_R_CALLER] = caller;
		frame[ActionScriptVm.CS_FRAME_R_FLAGS] = 0;
		frame[ActionScriptVm.CS_FRAME_R_DELAY_TS] = 0;
		// The stack begins right after the locals; R_ESP one below it marks it empty.
		frame[ActionScriptVm.CS_FRAME_R_SRBP] = ActionScriptVm.CS_FRAME_V_START + codeBlock[7] + codeBlock[8];
		frame[ActionScriptVm.CS_FRAME_R_ESP] = frame[ActionScriptVm.CS_FRAME_R_SRBP] - 1;/* esp = srbp - 1  */

		// Arguments fill locals from local 0 upward.
		if (args != null) {
			for (int i = 0; i < argCount; i++) {
				frame[i + ActionScriptVm.CS_FRAME_V_START] = args[i];
			}
		}

		// Tells runFrames that frameOrderLength grew and its scanEnd must be re-read.
		vmFlags |= ActionScriptVm.CS_VM_FLAG_FRAMESADDED;

		return frameId;/* we return the unique id as external handler to the script frame */
	}
	
	/**
	 * Drops every frame without pushing results to callers; frameSerial keeps counting, so later
	 * ids differ from the dropped ones.
	 */
	public final void clearFrames() {
		int i;
		for (i = 0; i < CS_VM_FRAME_CACHE_SIZE; i++) {
			if (callFrames[i] != null) {
				callFrames[i] = null;
			}
		}
		frameOrderLength = 0;
		frameCount = 0;
		lastFrameSlot = UNSET;
	}
	
	/**
	 * Ignores UNSET and ids that no longer match their slot. Otherwise clears the frameOrder
	 * entry, releases the frame in the awaited child's slot, clears the caller's WAITCHILD and
	 * pushes the first byte-7 locals onto the caller's stack, then frees the slot.
	 */
	private void releaseFrame(int frameId) {
		int[] frame, other;
		int frameSlot, childSlot;

		if (frameId == UNSET) {
			return;
		}

		frameSlot = frameId & 0xFFFF;

		frame = callFrames[frameSlot];

		if ((frame != null)&&(frame[ActionScriptVm.CS_FRAME_R_SID] == frameId)) {
			// Only the order entry is cleared. frameOrderLength is not reduced here; runFrames
			// compacts the gaps.
			frameOrder[frame[ActionScriptVm.CS_FRAME_R_FID]] = UNSET;

			frameCount--;

			if ((frame[ActionScriptVm.CS_FRAME_R_FLAGS] & ActionScriptVm.CS_FRAME_FLAG_WAITCHILD) != 0) {
				/* the slot of the frame this one waits for is kept in the upper 16 bits */
				childSlot = frame[ActionScriptVm.CS_FRAME_R_FLAGS] >> 16;

				if ((other = callFrames[childSlot]) != null) {
					releaseFrame(other[ActionScriptVm.CS_FRAME_R_SID]);
				}

			}
			if (frame[ActionScriptVm.CS_FRAME_R_CALLER] != UNSET) {

				if ((other = findFrame(frame[ActionScriptVm.CS_FRAME_R_CALLER])) == null) {
					/* callerframe is dead so we cannot push results */
				} else {
					other[ActionScriptVm.CS_FRAME_R_FLAGS] &= ~CS_FRAME_FLAG_WAITCHILD;

					byte[] block;

					block = codeBlocks[frame[ActionScriptVm.CS_FRAME_R_BLOCK]];

					// Local 0 is pushed first, so the caller finds the last of these locals on
					// top.
					for (int i = 0; i < block[7]; i++)
					{
						pushValue(other, frame[i + ActionScriptVm.CS_FRAME_V_START]);
					}
				}
			}
			if (callFrames[frameSlot] == currentFrame) {
				/* This is a last resort. The frame we remove is the executed one! It can happen from
				 * the callbackHandler. The vm loop must stop before execute the next instruction */
				vmFlags |= CS_VM_FLAG_STOPACTIONSCRIPT;
			}
			callFrames[frameSlot] = null;
		}
	}
	
	/**
	 * Returns the frame only while its slot still holds this exact id.
	 */
	private int[] findFrame(int frameId) {
		int[] frame;

		if ((frame = callFrames[frameId & 0xFFFF]) != null&&frame[ActionScriptVm.CS_FRAME_R_SID] == frameId) {

			return frame;
		} else {
			return null;
		}
	}
	
	public final void resetRegisters() {
		int i;

		if (this.registers != null) {
			for (i = 0; i < registerCount; i++) {
				this.registers[i] = 0;
			}
		} /* registers != null */
	}
	

	/**
	 * Gives each live frame one turn in frameOrder order; returns at once when already running, as
	 * when a handler calls back in, or when no frames exist. Frames created during the pass are
	 * appended and get a turn in the same pass, since the loop rereads frameOrderLength.
	 */
	public final void runFrames() {
		int[] frame;
		int orderSlot;
		int frameId, scanEnd, fromSlot;

		if ((this.vmFlags & CS_VM_FLAG_ISRUNNING) != 0) {
			return;
			/* vm is running now */
		}
		if (this.frameCount <= 0) {
			return;
			/* No callframes allocated */
		}
		vmFlags |= CS_VM_FLAG_ISRUNNING;

		vmFlags &= ~CS_VM_FLAG_FRAMESADDED;

		/* main execution loop */

		scanEnd = this.frameOrderLength;
		// Compaction example: order [A, -, B, -] with length 4. Slot 1 is empty, so B moves from 2
		// to 1 and runs; at slot 2 no live entry is left above, so the length becomes 2 and the
		// pass ends.
		for (orderSlot = 0; orderSlot < frameOrderLength; orderSlot++) {
			if (this.frameOrder[orderSlot] == UNSET) {
				/* Lazy fill the emptied field. Scan the frame order down to find a replacement
				 * for the dirty entry */
				for (fromSlot = (--scanEnd); fromSlot > orderSlot; fromSlot--) {
					if (this.frameOrder[fromSlot] != UNSET) {
						break;
					}
				}
				scanEnd = fromSlot;
				if (fromSlot <= orderSlot) {
					this.frameOrderLength = orderSlot;
					break;
				}
				if (this.frameOrder[fromSlot] != UNSET) {
					this.frameOrder[orderSlot] = this.frameOrder[fromSlot];
					this.frameOrder[fromSlot] = UNSET;
					// Keep R_FID in step so releaseFrame clears the new position.
					this.callFrames[this.frameOrder[orderSlot] & 0xFFFF][ActionScriptVm.CS_FRAME_R_FID] = orderSlot;
				}
			}

			frameRun: {
				try {
					frameId = this.frameOrder[orderSlot];
					frame = this.callFrames[frameId & 0xFFFF];

					// Skip ids whose frame is gone or whose slot now holds another frame.
					if (frame == null || frame[ActionScriptVm.CS_FRAME_R_SID] != frameId) {
						break frameRun;
					}

					this.currentFrame = frame;
					// A stop flag left by a frame that ended itself must not stop this one.
					vmFlags &= ~CS_VM_FLAG_STOPACTIONSCRIPT;

					/* check the availability of the frame, delay, sleep etc. */
					if ((frame[ActionScriptVm.CS_FRAME_R_FLAGS] & (CS_FRAME_FLAG_SUSPENDED | CS_FRAME_FLAG_WAITCHILD)) != 0) {
						/* suspended or waiting; nothing needs to be done */
						break frameRun;
					}
					// SLEEPF counts passes: a count of 3 skips two passes and runs on the third,
					// when it reaches 0.
					if ((frame[ActionScriptVm.CS_FRAME_R_FLAGS] & CS_FRAME_FLAG_SLEEPF) != 0) {

						frame[ActionScriptVm.CS_FRAME_R_DELAY_TS]--;
						if (frame[ActionScriptVm.CS_FRAME_R_DELAY_TS] > 0) {
							break frameRun;
						}
						frame[ActionScriptVm.CS_FRAME_R_FLAGS] &= ~CS_FRAME_FLAG_SLEEPF;

					}
					if ((frame[ActionScriptVm.CS_FRAME_R_FLAGS] & CS_FRAME_FLAG_SLEEP) != 0) {
						// The stored wake time went through the same mask, so both sides compare
						// in the same range.
						if ((int)( System.currentTimeMillis() & 0x2FFFFFFF) < frame[ActionScriptVm.CS_FRAME_R_DELAY_TS]) {
							break frameRun;
						}

						frame[ActionScriptVm.CS_FRAME_R_FLAGS] &= ~CS_FRAME_FLAG_SLEEP;
					}

					final byte[] code;
					final int[] f;
					int ip, end;
					int opcode, operand;
					int matched;
					int opA, opB, opC;
					f = frame;

					code = codeBlocks[f[ActionScriptVm.CS_FRAME_R_BLOCK]];
					// end is the block length from the header.
					end = combineBytes(code[3], code[4]) & 0xFFFF;

					ip = f[ActionScriptVm.CS_FRAME_R_IP];
					/* instruction decode loop */

					int savedIp;/* ip to store back, or unset when the frame must not be updated */
					
					decode:
					while (true)
					{
						ip++;/* fetch the opcode and update the ip */
						opcode = (0xFF & code[ip - 1]);

						// ip now points just past the opcode; passing the block length ends and
						// releases the frame.
						if (ip > end) {
							releaseFrame(f[ActionScriptVm.CS_FRAME_R_SID]);
							savedIp = ip;
							break;
						}

						switch (opcode) {
							case CS_OPCODE_PRINTST: {
								// Prints the popped value as a decimal number.
								System.out.print("" + popValue(f));
							}
								break;

							case CS_OPCODE_UGET:/* push some field */
							{
								// The byte after the opcode selects which value the handler
								// returns; the value is pushed and the byte skipped.
								pushValue(f, callbackHandler.queryValue(code[ip]&0xff));
								ip++;
							}
								break;
							case CS_OPCODE_USET:/* pop the value and skip the field byte */
							{
								popValue(f);
								ip++;
							}
								break;
							case CS_OPCODE_PRINT: {
								int len;

								// A length byte, then that many character bytes; 0x0A prints as a
								// line break.
								len = code[ip++];
								for (int i = 0; i < len; i++) {
									char ch = (char)code[ip++];
									if (ch == 0x0A) {
										System.out.println("");
									} else {
										System.out.print("" + ch);
									}
								}

							}
								break;
							case CS_OPCODE_PAUSE:/* stop here until the next cycle */
								savedIp = ip;
								break decode;
							case CS_OPCODE_NOP:/* not an instruction */
								break;
							case CS_OPCODE_PUSH8:/* push a byte */
							{
								// The operand is sign-extended: 0xFF pushes -1.
								opA = code[ip];
								ip++;
								pushValue(f, opA);
							}
								break;
							case CS_OPCODE_PUSH16:/* push an unsigned short */
							{
								// Unsigned: bytes 0xFF 0xFF push 65535, unlike combineBytes.
								opA = (code[ip] & 0xff) << 8 | (code[ip + 1] & 0xff);
								ip += 2;
								pushValue(f, opA);

							}
								break;
							case CS_OPCODE_PUSH32:/* push 4 bytes -  int32 */
							{
								// Big-endian: 0x00 0x01 0x00 0x02 pushes 65538.
								opA = (code[ip] & 0xff)<< 24 | (code[ip + 1] & 0xff) << 16 | (code[ip + 2] & 0xff) << 8 | (code[ip + 3] & 0xff);
								ip += 4;
								pushValue(f, opA);
							}
								break;
							case CS_OPCODE_PUSHL:/* push local variable */
							{
								// The local index is a signed byte counted from V_START.
								opA = f[CS_FRAME_V_START + code[ip]];
								ip++;
								pushValue(f, opA);

							}
								break;
							case CS_OPCODE_POPL:/* pop to local variable */
							{
								opA = popValue(f);
								f[ActionScriptVm.CS_FRAME_V_START + code[ip]] = opA;
								ip++;
							}
								break;
							case CS_OPCODE_PUSHG:/* push a register */
							{
								// The index must lie in 0 to 2; any other throws and the catch
								// ends the frame.
								opA = this.registers[code[ip]];
								ip++;
								pushValue(f, opA);
							}
								break;
							case CS_OPCODE_POPG:/* pop to a register */
							{
								opA = popValue(f);
								this.registers[code[ip]] = opA;
								ip++;
							}
								break;
							case CS_OPCODE_POP:/* pop ^ */
							{
								popValue(f);
							}
								break;
							// Binary ops pop the right operand first: push 7, push 2, SUB leaves
							// 5.
							case CS_OPCODE_ADD:/* arithmetic */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB + opA);
							}
								break;
							case CS_OPCODE_SUB:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB - opA);
							}
								break;
							case CS_OPCODE_MUL:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB * opA);
							}
								break;
							case CS_OPCODE_DIV:
							{
								opA = popValue(f);
								// A zero divisor still pops the dividend and pushes (1 << 28) - 1
								// = 268435455 in place of a quotient.
								if (opA == 0) {
									opB = popValue(f);
									pushValue(f, (1 << 28) - 1);
								} else {
									opB = popValue(f);
									pushValue(f, opB / opA);
								}
							}
								break;
							case CS_OPCODE_MOD:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB % opA);
							}
								break;
							case CS_OPCODE_JZ:/* jump if null */
							{
								// JZ and JNZ only peek, so the tested value stays on the stack;
								// the signed offset counts from the byte after the two operand
								// bytes.
								opB = peekValue(f);
								operand = combineBytes(code[ip], code[ip + 1]);
								ip += 2;

								if (opB == 0) {
									ip += operand;/* ip is located two bytes ahead */
								}
							}
								break;
							case CS_OPCODE_JNZ:/* jump if not null */
							{
								opB = peekValue(f);
								operand = combineBytes(code[ip], code[ip + 1]);
								ip += 2;

								if (opB != 0) {
									ip += operand;/* ip is located two bytes ahead */
								}
							}
								break;
							// Example: the opcode at index 20 with offset 5 lands at 20 + 1 + 2 +
							// 5 = 28; offset -3 lands back on the opcode.
							case CS_OPCODE_JMP: {
								operand = combineBytes(code[ip], code[ip + 1]);
								ip += (operand + 2);/* ip is located two bytes ahead */
							}
								break;
							case CS_OPCODE_BAND:/* bitwise and */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opA & opB);
							}
								break;
							case CS_OPCODE_BOR:/* bitwise or */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opA | opB);
							}
								break;
							case CS_OPCODE_BNOT:/* bitwise not */
							{
								opA = popValue(f);

								pushValue(f, ~opA);
							}
								break;
							case CS_OPCODE_BXOR:/* bitwise xor */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opA ^ opB);
							}
								break;
							case CS_OPCODE_XOR:/* logical xor */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, (opA == 0) && (opB != 0) || (opA != 0) && (opB == 0) ? 1 : 0);
							}
								break;
							case CS_OPCODE_NOT:/* logical not */
							{
								opA = popValue(f);

								pushValue(f, opA != 0 ? 0 : 1);
							}
								break;
							case CS_OPCODE_SHL:/* shift term b from right to left for term a */
							{
								// The top value is the shift count: push 1, push 4, SHL leaves 16.
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB << opA);
							}
								break;
							case CS_OPCODE_SHR:/* shift term a from left to right for term b */
							{
								// Arithmetic shift, so negative values keep their sign: push -8,
								// push 1, SHR leaves -4.
								opB = popValue(f);
								opA = popValue(f);

								pushValue(f, opA >> opB);

							}
								break;
							// Comparisons test the deeper value against the top one: push 3, push
							// 5, CMPL leaves 1.
							case CS_OPCODE_CMPNE:/* logic */
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB != opA ? 1 : 0);
							}
								break;
							case CS_OPCODE_CMPE:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB == opA ? 1 : 0);
							}
								break;
							case CS_OPCODE_CMPL:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB < opA ? 1 : 0);
							}
								break;
							case CS_OPCODE_CMPLE:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB <= opA ? 1 : 0);
							}
								break;
							case CS_OPCODE_CMPG:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB > opA ? 1 : 0);
							}
								break;
							case CS_OPCODE_CMPGE:
							{
								opA = popValue(f);
								opB = popValue(f);

								pushValue(f, opB >= opA ? 1 : 0);
							}
								break;
							// RUN sets WAITCHILD and falls through into START.
							case CS_OPCODE_RUN://the calling frame waits for the new frame
								f[ActionScriptVm.CS_FRAME_R_FLAGS] |= CS_FRAME_FLAG_WAITCHILD;
							case CS_OPCODE_START:
							{
								// The operand is a script id; an unknown id makes createFrame
								// return UNSET.
								operand = combineBytes(code[ip], code[ip + 1]);
								ip += 2;

								opC = findBlockSlot(operand);

								// The child records this frame as its caller, so after START too
								// its results are pushed here when it ends.
								opB = createFrame(opC, f[ActionScriptVm.CS_FRAME_R_SID], null, 0);

								if (opB != UNSET) {
									if (opcode == CS_OPCODE_RUN) {
										// Shifting the id by 16 drops its serial and leaves the
										// child's slot in bits 16 and up; e.g. id 0x30005 stores
										// slot 5.
										f[ActionScriptVm.CS_FRAME_R_FLAGS] = (f[ActionScriptVm.CS_FRAME_R_FLAGS] & 0xffff) | (opB << 16);
									}
									// Arguments come off this stack top first, so the last pushed
									// value becomes the child's local 0.
									popArgs(f, findFrame(opB), codeBlocks[opC][7]);
								} else {
									// No child was made, so there is nothing to wait for.
									f[ActionScriptVm.CS_FRAME_R_FLAGS] &= ~CS_FRAME_FLAG_WAITCHILD;
								}

								// RUN yields, and the frame stays parked until releasing the child
								// clears WAITCHILD.
								if (opcode == CS_OPCODE_RUN) {
									savedIp = ip;
									break decode;
								}
							}
								break;
							// Pops a frame id and suspends that frame if it is still live;
							// suspending itself also yields, with ip saved past SUSPEND.
							case CS_OPCODE_SUSPEND: {
								opA = popValue(f);

								int[] target = callFrames[opA & 0xFFFF];
								if ((target != null)&&(target[ActionScriptVm.CS_FRAME_R_SID] == opA)) {
									target[ActionScriptVm.CS_FRAME_R_FLAGS] |= CS_FRAME_FLAG_SUSPENDED;
								}
								if (opA == f[ActionScriptVm.CS_FRAME_R_SID]) {
									savedIp = ip;
									break decode;
								}
							}
								break;
							case CS_OPCODE_SLEEP: {
								// The popped value is a delay in milliseconds added to the current
								// time.
								f[ActionScriptVm.CS_FRAME_R_DELAY_TS] = ((int)(System.currentTimeMillis() + popValue(f)) & 0x2FFFFFFF);
								f[ActionScriptVm.CS_FRAME_R_FLAGS] |= CS_FRAME_FLAG_SLEEP;
								savedIp = ip;
								break decode;
							}
							case CS_OPCODE_SLEEPF: {
								// The popped value is the number of runFrames passes to wait.
								f[ActionScriptVm.CS_FRAME_R_DELAY_TS] = popValue(f);
								f[ActionScriptVm.CS_FRAME_R_FLAGS] |= CS_FRAME_FLAG_SLEEPF;
								savedIp = ip;
								break decode;
							}
							case CS_OPCODE_RESUME: {
								opA = popValue(f);

								int[] target = callFrames[opA & 0xFFFF];
								if ((target != null)&&(target[ActionScriptVm.CS_FRAME_R_SID] == opA)) {
									target[ActionScriptVm.CS_FRAME_R_FLAGS] &= ~CS_FRAME_FLAG_SUSPENDED;
								}
							}
								break;
							case CS_OPCODE_KILL: {
								// If the killed frame is this one, releaseFrame set
								// STOPACTIONSCRIPT; stop without saving ip, since the frame is
								// gone.
								releaseFrame(popValue(f));
								if ((vmFlags & CS_VM_FLAG_STOPACTIONSCRIPT) == CS_VM_FLAG_STOPACTIONSCRIPT) {
									vmFlags &= ~CS_VM_FLAG_STOPACTIONSCRIPT;
									savedIp = UNSET;
									break decode;
								}
							}
								break;
							// Layout: a count byte, then count entries of a 2-byte key and a
							// 2-byte offset, then a 2-byte default offset; each offset counts from
							// its own first byte. Example: value 7 with entries (5, x) and (7, 16)
							// skips the first entry and lands 16 bytes after the start of the
							// second entry's offset field.
							case CS_OPCODE_SWITCH: {
								opA = popValue(f);
								opC = code[ip++];
								matched = 0;
								for (int i = 0; i < opC; i++) {
									if (opA == combineBytes(code[ip], code[ip + 1])) {
										ip += 2;
										ip += combineBytes(code[ip], code[ip + 1]);
										matched = 1;
										break;
									}
									ip += 4;
								}
								if (matched == 0) {
									ip += combineBytes(code[ip], code[ip + 1]);
								}

							}
								break;
							case CS_OPCODE_RET://pop the result, pass it to the caller and end the frame
							{
								// The result reaches a live caller before releaseFrame pushes the
								// byte-7 locals on top of it.
								opA = popValue(f);

								if (f[ActionScriptVm.CS_FRAME_R_CALLER] != UNSET) {
									int[] caller;
									if ((caller = findFrame(f[ActionScriptVm.CS_FRAME_R_CALLER])) != null) {
										pushValue(caller, opA);
									}

								}
								releaseFrame(f[ActionScriptVm.CS_FRAME_R_SID]);
								savedIp = UNSET;
								break decode;
							}
							// CUINVOKE makes the handler read operands from the code bytes after
							// the method byte, UINVOKE from the stack. R_IP is stored before the
							// call so inline reads start at the right byte, and reloaded after so
							// the bytes they consumed are skipped.
							case CS_OPCODE_UINVOKE:
							case CS_OPCODE_CUINVOKE:
								readingInline = (opcode == CS_OPCODE_CUINVOKE);

								opA = code[ip++];/* get the method */
								f[ActionScriptVm.CS_FRAME_R_IP] = ip;

								callbackHandler.executeCommand(opA&0xff, this);

								// The handler may have released this frame; then stop without
								// writing the ip.
								if ((vmFlags & CS_VM_FLAG_STOPACTIONSCRIPT) == CS_VM_FLAG_STOPACTIONSCRIPT) {
									vmFlags &= ~CS_VM_FLAG_STOPACTIONSCRIPT;
									savedIp = UNSET;
									break decode;
								}
								ip = f[ActionScriptVm.CS_FRAME_R_IP];
								break;

							case CS_OPCODE_GETCPID:
								pushValue(f, f[ActionScriptVm.CS_FRAME_R_SID]);
								break;

							// An unknown opcode prints a message when debugFlags allows and is
							// skipped as a single byte.
							default: {
								errorState = 1;
								if ((debugFlags & 1) == 1) {
									System.out.print("[AS2VM] " + null);
								}
								if ((debugFlags & errorState) == errorState) {
									System.out.print("INSTRUCTION NOT IMPLEMENTED: ");
								}
								if ((debugFlags & errorState) == errorState) {
									System.out.print("" + opcode);
								}
								if ((debugFlags & errorState) == errorState) {
									System.out.println("");
								}
								errorState = UNSET;
							}
								break;
						}

						// HALT ends this frame's turn after the current instruction, keeping its
						// ip.
						if ((vmFlags & CS_VM_FLAG_HALT) != 0) {
							savedIp = ip;
							break;
						}
					}

					// UNSET means the frame was released, so its array is not written.
					if (savedIp != UNSET) {
						frame[ActionScriptVm.CS_FRAME_R_IP] = savedIp;
					}

				} catch (Exception ex) {
					// An instruction that throws ends its frame.
					System.out.println("cycle VM:" + ex);
					releaseFrame(currentFrame[ActionScriptVm.CS_FRAME_R_SID]);
				}
			}

			// Cleared so releaseFrame's current-frame check matches only during a turn.
			currentFrame = null;


			if ((vmFlags & CS_VM_FLAG_FRAMESADDED) == CS_VM_FLAG_FRAMESADDED) {

				scanEnd = this.frameOrderLength;
				/* re-read the value because some frame could have been created */
				vmFlags &= ~CS_VM_FLAG_FRAMESADDED;
			}
		}

		vmFlags &= ~CS_VM_FLAG_ISRUNNING;
	}
	
	/**
	 * Pre-increments R_ESP, then stores; a stack past the array's end throws, and runFrames ends
	 * the frame.
	 */
	private static void pushValue(int frame[], int value) {
		frame[++frame[CS_FRAME_R_ESP]] = value;
	}
	
	/**
	 * Returns UNSET (-1) on an empty stack and leaves R_ESP unchanged.
	 */
	private static int popValue(int frame[]) {
		if (frame[CS_FRAME_R_ESP] < frame[CS_FRAME_R_SRBP]) {
			return UNSET;
		} else {
			return frame[frame[CS_FRAME_R_ESP]--];
		}
	}
	
	/**
	 * Reads the top without moving R_ESP; UNSET when empty.
	 */
	private static int peekValue(int frame[]) {
		if (frame[CS_FRAME_R_ESP] < frame[CS_FRAME_R_SRBP]) {
			return UNSET;
		} else {
			return frame[frame[CS_FRAME_R_ESP]];
		}
	}
    
	/**
	 * Pops count values; the first popped, the top, goes to local 0.
	 */
	private static void popArgs(int[] source, int[] target, int count) {
		int i;
		for (i = 0; i < count; i++) {
			target[i + CS_FRAME_V_START] = popValue(source);
		}
	}

	/**
	 * Must be set before a frame reaches UGET, UINVOKE or CUINVOKE, or the call throws and the
	 * frame ends.
	 */
	public final void setHandler(Drawable handler) {
		this.callbackHandler = handler;
	}

	/**
	 * In inline mode returns the signed code byte at R_IP and advances it; otherwise pops the
	 * current frame's stack. Works only while a frame is current, as during a handler call.
	 */
	public final int readByte() {
		if (this.readingInline) {
			return this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][this.currentFrame[ActionScriptVm.CS_FRAME_R_IP]++];
		}

		return popValue(this.currentFrame);
	}

	/**
	 * Inline mode reads a signed big-endian 16-bit value and advances R_IP by 2.
	 */
	public final int readShort() {
		if (this.readingInline) {
			int pc;

			pc = this.currentFrame[ActionScriptVm.CS_FRAME_R_IP];
			this.currentFrame[ActionScriptVm.CS_FRAME_R_IP] += 2;

			return combineBytes(this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc], this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc + 1]);
		}

		return popValue(this.currentFrame);
	}

	/**
	 * Inline mode reads a big-endian 32-bit value and advances R_IP by 4.
	 */
	public final int readInt() {
		if (this.readingInline) {
			int pc;

			pc = this.currentFrame[ActionScriptVm.CS_FRAME_R_IP];
			this.currentFrame[ActionScriptVm.CS_FRAME_R_IP] +=4;

			return (this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc] & 0xff) << 24 | (this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc + 1] & 0xff) << 16 | (this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc + 2] & 0xff) << 8 | (this.codeBlocks[this.currentFrame[ActionScriptVm.CS_FRAME_R_BLOCK]][pc + 3] & 0xff);
		}

		return popValue(this.currentFrame);
	}

	/**
	 * Pushes a handler result onto the current frame's stack.
	 */
	public final void pushToFrame(int value) {
		pushValue(this.currentFrame, value);
	}
    
	/* signed big-endian 16-bit value */
	private static int combineBytes(byte high, byte low) {
       
    	// The cast sign-extends the high byte: 0xFF 0x10 gives -240, while 0x01 0x10 gives 272.
    	return (short)((high&0xFF)<<8) | (low&0xFF);
	}
}
