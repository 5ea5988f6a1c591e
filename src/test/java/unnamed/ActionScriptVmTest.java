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

	@Test
	public void refusesABadHeaderAndADuplicateId() {
		ActionScriptVm vm = new ActionScriptVm();
		byte[] bad = (byte[]) SCRIPT.clone();
		bad[0] = 2;
		assertEquals(ActionScriptVm.unset, vm.addBlock(bad));
		assertEquals(16, vm.addBlock(SCRIPT));
		assertEquals(ActionScriptVm.unset, vm.addBlock(SCRIPT));
		assertEquals(ActionScriptVm.unset, vm.spawnFrame(17, null, 0));
	}
}
