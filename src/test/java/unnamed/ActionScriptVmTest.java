package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionScriptVmTest {
	/** Records each command with the operands it reads, as GameEngine.executeCommand does. */
	static final class Handler implements Drawable {
		final int[] seen = new int[6];
		int count;

		public int queryValue(int id) {
			return id * 10;
		}

		public void executeCommand(int command, ActionScriptVm vm) {
			seen[count++] = command;
			if (command == 5) {
				seen[count++] = vm.readShort();
				seen[count++] = vm.readByte();
			} else {
				seen[count++] = vm.readShort();
			}
		}
	}

	// id 16; PUSH8 7, PUSH16 0x0102, UINVOKE 5 (operands popped), CUINVOKE 9 0x002A (inline),
	// PUSH8 0, RET
	private static final byte[] SCRIPT = {3, 0, 16, 0, 23, 0, 8, 0, 0,
		1, 7, 2, 1, 2, 26, 5, 25, 9, 0, 42, 1, 0, 28};

	@Test
	public void runsABlockThroughTheHandler() {
		ActionScriptVm vm = new ActionScriptVm();
		Handler handler = new Handler();
		vm.setHandler(handler);
		assertEquals(16, vm.addBlock(SCRIPT));
		vm.spawnFrame(16, null, 0);
		vm.runFrames();
		assertEquals(5, handler.count);
		assertArrayEquals(new int[] {5, 0x0102, 7, 9, 42, 0}, handler.seen);
	}

	// id 22: CUINVOKE 9 0x002A, RET. Every block below that STARTs it shows each start as a handler call.
	private static final byte[] CALLS = {3, 0, 22, 0, 14, 0, 8, 0, 0, 25, 9, 0, 42, 28};

	/** Loads the blocks, spawns the first, runs the given passes; the handler's record. */
	private static Handler run(int passes, byte[][] blocks) {
		ActionScriptVm vm = new ActionScriptVm();
		Handler handler = new Handler();
		vm.setHandler(handler);
		for (int i = 0; i < blocks.length; i++)
			vm.addBlock(blocks[i]);
		vm.spawnFrame(blocks[0][2], null, 0);
		for (int i = 0; i < passes; i++)
			vm.runFrames();
		return handler;
	}

	@Test
	public void aFrameThatEndedDoesNotStopTheNextOne() {
		// id 20: START 21, PUSH8 0, RET. id 21: START 22, PUSH8 -1, KILL (no such frame), PAUSE, RET.
		byte[] ends = {3, 0, 20, 0, 15, 0, 8, 0, 0, 24, 0, 21, 1, 0, 28};
		byte[] kills = {3, 0, 21, 0, 17, 0, 8, 0, 0, 24, 0, 22, 1, -1, 48, 27, 28};
		assertEquals(2, run(3, new byte[][] {ends, kills, CALLS}).count);
	}

	@Test
	public void aChildWhoseCallerEndedStopsAtRet() {
		// id 23: START 24, PUSH8 0, RET. id 24: PAUSE, PUSH8 0, RET, then a CUINVOKE that must not run.
		byte[] caller = {3, 0, 23, 0, 15, 0, 8, 0, 0, 24, 0, 24, 1, 0, 28};
		byte[] child = {3, 0, 24, 0, 18, 0, 8, 0, 0, 27, 1, 0, 28, 25, 9, 0, 42, 28};
		assertEquals(0, run(3, new byte[][] {caller, child}).count);
	}

	@Test
	public void aRunOfAnUnknownScriptDoesNotWaitForever() {
		// id 25: RUN 99 (no such script), CUINVOKE 9 0x002A, RET.
		byte[] runs = {3, 0, 25, 0, 17, 0, 8, 0, 0, 23, 0, 99, 25, 9, 0, 42, 28};
		assertEquals(2, run(3, new byte[][] {runs}).count);
	}

	@Test
	public void aFrameThatThrowsEnds() {
		// id 26: START 22, PUSH8 1, PUSH8 0, MOD (by zero), RET.
		byte[] throwing = {3, 0, 26, 0, 18, 0, 8, 0, 0, 24, 0, 22, 1, 1, 1, 0, 13, 28};
		assertEquals(2, run(3, new byte[][] {throwing, CALLS}).count);
	}

	@Test
	public void refusesABadHeaderAndADuplicateId() {
		ActionScriptVm vm = new ActionScriptVm();
		byte[] bad = (byte[]) SCRIPT.clone();
		bad[0] = 2;
		assertEquals(ActionScriptVm.UNSET, vm.addBlock(bad));
		assertEquals(16, vm.addBlock(SCRIPT));
		assertEquals(ActionScriptVm.UNSET, vm.addBlock(SCRIPT));
		assertEquals(ActionScriptVm.UNSET, vm.spawnFrame(17, null, 0));
	}
}
