/*
 * Receives export progress: a maximum, a restart position, then increments.
 */
package app.text;

public
interface ExportProgress
{

    void
	setMax(int max);
	
    void
	resetProgress(int start);
	
    void
	advance(int advance);

}
