package app.text;

public
interface ExportProgress
{

    void
	onKeyPressed(int keyCode);
	
    void
	onKeyReleased(int keyCode);
	
    void
	onKeyRepeated(int keyCode);

}
