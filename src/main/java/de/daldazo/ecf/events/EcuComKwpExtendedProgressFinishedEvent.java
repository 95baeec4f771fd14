/*
 * Holds the result of a finished progress as a success flag, an info text and a text ID, all fixed
 * in the constructor and only read afterwards.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EcuComKwpExtendedProgressFinishedEvent implements IEcuComExtendedProgressFinishedEvent {

	private final boolean progressSuccess;
	@Nonnull
	private final String progressSuccessInfoText;
	private final int textID;

	public EcuComKwpExtendedProgressFinishedEvent(boolean progressSuccess, @Nullable String progressSuccessInfoText,
			int textID) {
		super();
		this.progressSuccess = progressSuccess;
		// A null info text becomes an empty string, so progressSuccessInfoText() never returns
		// null.
		this.progressSuccessInfoText = progressSuccessInfoText != null ? progressSuccessInfoText : "";
		this.textID = textID;
	}

	public boolean isProgressSuccess() {
		return progressSuccess;
	}

	@Nonnull
	public String progressSuccessInfoText() {
		return progressSuccessInfoText;
	}

	public int getTextID() {
		return textID;
	}

	@Override
	@Nonnull
	public String toString() {
		// The text ID is not included in this string.
		return "EcuComKwpExtendedProgressFinishedEvent [progressSuccess=" + progressSuccess
				+ ", progressSuccessInfoText=" + progressSuccessInfoText + "]";
	}

}
