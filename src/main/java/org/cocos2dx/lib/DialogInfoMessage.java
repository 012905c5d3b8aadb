package org.cocos2dx.lib;

/**
 * Used internally by a dialog GUI control
 * to indicate the contents of the dialog.
 */
class DialogInfoMessage {
    public DialogInfoMessage(String title, String message, String detailsLink){
	this.message    = message;
	this.title      = title;
	this.detailsLink = detailsLink;
    }
    /**
     * Initializers run before the constructor body, so constructor arguments replace these nulls.
     */
    public String message    = null;
    public String title      = null;
    public String detailsLink = null;
}
