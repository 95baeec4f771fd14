/*
 * Holds one progress report per data block: which block, how many blocks there are, progress
 * within the block, an overall progress value, an info text and a text ID, all fixed in the
 * constructor.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EcuComKwpExtendedProgressInfoEvent implements IEcuComExtendedProgressInfoEvent {

	private final int dataBlockNumber;
	private final int numberOfDataBlocks;
	private final int progressOfDataBlock;
	private final int progress;
	@Nonnull
	private final String progressInfoText;

	private final int textID;

	/**
	 * Values are stored as given, with no range check; for example, a block number of 5 with a
	 * block count of 3, or a negative progress, is kept unchanged.
	 */
	public EcuComKwpExtendedProgressInfoEvent(int dataBlockNumber, int numberOfDataBlocks, int progressOfDataBlock,
			int progress, @Nullable String progressInfoText, int textID) {
		super();
		this.dataBlockNumber = dataBlockNumber;
		this.numberOfDataBlocks = numberOfDataBlocks;
		this.progressOfDataBlock = progressOfDataBlock;
		this.progress = progress;
		// A null info text becomes an empty string, which keeps the @Nonnull contract of
		// getProgressInfoText().
		this.progressInfoText = progressInfoText != null ? progressInfoText : "";
		this.textID = textID;
	}

	public int getDataBlockNumber() {
		return dataBlockNumber;
	}

	public int getNumberOfDataBlocks() {
		return numberOfDataBlocks;
	}

	@Nonnull
	public String getProgressInfoText() {
		return progressInfoText;
	}

	public int getProgressOfDataBlock() {
		return progressOfDataBlock;
	}

	public int getProgress() {
		return progress;
	}

	public int getTextID() {
		return textID;
	}

	@Override
	@Nonnull
	public String toString() {
		// The text ID is not included in this string.
		return "EcuComKwpExtendedProgressInfoEvent [dataBlockNumber=" + dataBlockNumber + ", numberOfDataBlocks="
				+ numberOfDataBlocks + ", progressOfDataBlock=" + progressOfDataBlock + ", progress=" + progress
				+ ", progressInfoText=" + progressInfoText + "]";
	}

}
