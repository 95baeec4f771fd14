/*
 * Computes a key from a seed by interpreting a byte program. execute stores the program, then
 * executeAlgorithm resets the pointer and carry and calls executeCommand until the pointer rests
 * on CMD_DON. executeCommand decodes one instruction, updates the 32-bit working value and carry,
 * and advances the pointer. CMD_FOR hands control to executeFor, which reruns the loop body
 * through executeCommand, so loops can nest. Program, pointer and carry live in fields, so calls
 * on one instance must not overlap.
 */
package de.daldazo.ecf.utils.flashfileparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityAccessJob {

	private static final Log LOG = LogFactory.getLog(SecurityAccessJob.class);

	/**
	 * The byte cast makes these values negative ints, for example (byte) 0x81 is -127, so they
	 * match the sign-extended bytes read from algo in the switch.
	 */
	private static final int CMD_RSL = (byte) 0x81;
	private static final int CMD_RSR = (byte) 0x82;
	private static final int CMD_ADD = (byte) 0x93;

	private static final int CMD_SUB = (byte) 0x84;
	private static final int CMD_EOR = (byte) 0x87;
	private static final int CMD_FOR = 0x68; // h
	private static final int CMD_NXT = 0x49; // I
	private static final int CMD_BCC = 0x4a; // J
	private static final int CMD_BRA = 0x6b; // k
	private static final int CMD_DON = 0x4c; // L

	private byte[] algo = null;

	private int instructionPointer = 0;

	/**
	 * Holds the bit shifted out by a rotate or the overflow or borrow of CMD_ADD and CMD_SUB.
	 * CMD_EOR clears it, and CMD_BCC tests it.
	 */
	private long carryFlag = 0;

	public SecurityAccessJob() {
	}

	/**
	 * Entry point to let the Algo perform the calculation
	 */
	public long execute(long lSeed, byte[] algorithm) {

		long key = 0L;

		algo = algorithm;

		key = executeAlgorithm(lSeed);

		return key;

	}

	/**
	 * Execution of the Algo until CMD_DON is reached.
	 * 
	 * @param seed
	 *          (long)
	 * @return (long) the key calculated.
	 */
	private long executeAlgorithm(long seed) {

		instructionPointer = 0;

		carryFlag = 0L;

		long outOperand = seed;

		// CMD_DON is never executed; when the pointer reaches it, the run ends and the current
		// value is the key.
		while (algo[instructionPointer] != CMD_DON) {

			outOperand = executeCommand(outOperand);

		}

		return outOperand;

	}

	/**
	 * Handling the loop command
	 * 
	 * @param operand
	 *          (long)
	 * @return (long) the result of the calculations
	 */
	private long executeFor(long operand) {

		if (algo[instructionPointer] != CMD_FOR)
			throw new RuntimeException("instruction pointer not on a for in executeFor");

		int pointerFor = instructionPointer;
		// The count is a signed byte, so 0 or any byte from 0x80 up gives no pass, leaves
		// pointerNext at -1 and ends in the exception below.
		int countLoops = algo[instructionPointer + 1];
		long outOperand = operand;
		instructionPointer += 2;
		int pointerNext = -1;

		while (countLoops >= 1) {

			countLoops--;

			while (algo[instructionPointer] != CMD_NXT) {

				// The pointer is left on CMD_DON so that executeAlgorithm also stops, which means
				// DON ends the whole program and not only the loop.
				if (algo[instructionPointer] == CMD_DON) {

					LOG.info("CMD_DON detected inside FOR-Loop -- exiting LOOP");

					return outOperand;

				}

				outOperand = executeCommand(outOperand);

			}

			pointerNext = instructionPointer;

			// and now go back to the algo
			instructionPointer = pointerFor + 2;

		}

		if (pointerNext < 0)
			throw new RuntimeException("could not find the applicable next command");

		// For example, a FOR at 0 with count 2 and NXT at 7 runs the body at 2..6 twice and
		// resumes at 8.
		instructionPointer = pointerNext + 1;

		return outOperand;

	}

	/**
	 * Execute a single command
	 * 
	 * @param operand
	 *          (long)
	 * @return the result of the calculation using the operand.
	 */
	private long executeCommand(long operand) {

		long outOperand = operand;

		boolean useOriginal = false;

		switch (algo[instructionPointer]) {

		case CMD_RSL:

			if (useOriginal) {

				outOperand = operand << 1;

				outOperand += carryFlag;

				if ((operand & 0x80000000L) != 0) {

					carryFlag = 1;

					outOperand = outOperand & 0xFFFFFFFFL;

				}

				else
					carryFlag = 0;

			}

			else {

				// Rotates the 32-bit value left through carry: 0x80000001 becomes 0x00000003 with
				// carry 1.
				if ((operand & 0x80000000L) != 0)
					carryFlag = 1;

				else
					carryFlag = 0;

				outOperand = operand << 1;

				outOperand = outOperand & 0xFFFFFFFFL;

				outOperand = outOperand + carryFlag;

			}

			instructionPointer++;

			break;

		// rotate right
		case CMD_RSR:

			if (useOriginal) {

				outOperand = operand >> 1;

				if (carryFlag == 1)
					outOperand |= 0x80000000L;

				if ((operand & 0x00000001) != 0) {

					carryFlag = 1;

				}

				else
					carryFlag = 0;

			}

			else {

				// Bit 0 moves to carry and then into bit 31: 0x00000003 becomes 0x80000001 with
				// carry 1.
				if ((operand & 0x00000001) != 0)
					carryFlag = 1;

				else
					carryFlag = 0;

				outOperand = operand >> 1;

				outOperand = outOperand & 0xFFFFFFFFL;

				if (carryFlag == 1)
					outOperand |= 0x80000000L;

			}

			instructionPointer++;

			break;

		case CMD_SUB:

			if (useOriginal) {

				outOperand = operand - get4ByteOperand();

				if (operand > 0xFFFFFFFFL)
					carryFlag = 1;

				else
					carryFlag = 0;

			}

			else {

				outOperand = operand - get4ByteOperand();

				outOperand = outOperand & 0xFFFFFFFFL;

				// A borrow shows as a wrapped result larger than the operand: 5 minus 7 gives
				// 0xFFFFFFFE and carry 1.
				if (outOperand > operand)
					carryFlag = 1;

				else
					carryFlag = 0;

			}

			instructionPointer += 5;

			break;

		case CMD_EOR:

			outOperand = operand ^ get4ByteOperand();

			carryFlag = 0;

			instructionPointer += 5;

			break;

		case CMD_ADD:

			outOperand = operand + get4ByteOperand();

			// 0xFFFFFFFF plus 2 gives 1 with carry 1.
			if (outOperand > 0xFFFFFFFFL) {

				carryFlag = 1;

				outOperand = outOperand & 0xFFFFFFFFL;

			}

			else
				carryFlag = 0;

			instructionPointer += 5;

			break;

		case CMD_DON:
		  break;

		// this is otherwise handled by CMD_FOR
		case CMD_NXT:

			throw new RuntimeException("next without for in ip=" + instructionPointer);

		// branch clear (i.e. carryFlag == 0)
		case CMD_BCC:

			if (carryFlag == 0)
				instructionPointer += get1ByteOperand() + 2;

			else
				instructionPointer += 2;

			break;

		case CMD_BRA:

			instructionPointer += get1ByteOperand() + 2;

			break;

		case CMD_FOR:

			outOperand = executeFor(operand);

			break;

		default:
			throw new RuntimeException("unknown command " + algo[instructionPointer] + " in method executeCommand, ip=" + instructionPointer
					+ " CMD_RSL = " + CMD_RSL + "\n");

		}

		return outOperand;

	}

	private long get4ByteOperand() {

		long outOperand = 0L;

		if (instructionPointer + 5 < algo.length) {

			// Assembles the operand big-endian from the four bytes after the opcode. Masking
			// removes sign extension, so bytes 12 34 56 78 give 0x12345678.
			outOperand = algo[instructionPointer + 4] & 0x000000FF;

			outOperand = outOperand + (((long) algo[instructionPointer + 3] << 8) & 0x0000FF00);

			outOperand = outOperand + (((long) algo[instructionPointer + 2] << 16) & 0x00FF0000);

			outOperand = outOperand + (((long) algo[instructionPointer + 1] << 24) & 0xFF000000L);

			return outOperand;

		}

		else
			throw new RuntimeException("algo too short for a 4 byte operand, ip = " + instructionPointer);

	}

	private int get1ByteOperand() {

		int outOperand = 0;

		if (instructionPointer + 1 < algo.length) {

			outOperand = algo[instructionPointer + 1] & 0x000000FF;

			return outOperand;

		}

		else
			throw new RuntimeException("algo too short for a 1 byte operand, ip = " + instructionPointer);

	}

}
