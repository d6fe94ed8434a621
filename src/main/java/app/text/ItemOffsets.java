/*
 * A growable list of ints that tracks its length in count, separately from the backing array, and
 * grows that array 32 slots at a time.
 */
package app.text;

public final 
class ItemOffsets
{
	
	private int offsets[] = new int[0];
	private int count     = 0;
	private int delta     = 32;
	
	public
	final
	void removeRange(int index, int count)
	{
		// Out-of-range starts and non-positive counts are ignored.
		if(index < 0 || index >= this.count || count <= 0) return;
		// A range that reaches the end just truncates the list; for example, with 10 items, index
		// 7 and count 5 leave 7 items.
		if(index + count >= this.count) {
			this.count = index;
			return;
		}
		// Shifts the tail down; for example, index 2 and count 3 on 10 items moves items 5..9 to
		// 2..6.
		for(int i = index; i < this.count - count; i++) {
			offsets[i] = offsets[i + count];
		}
		this.count -= count;
	}
	
	public
	final
	void add(int offset)
	{
		if(count >= offsets.length) {
			int oldOffsets[] = offsets;
			offsets = new int[offsets.length + delta];
			System.arraycopy(oldOffsets, 0, offsets, 0, oldOffsets.length);
		}
		offsets[count++] = offset;
	}
	
	public
	final
	int get(int index)
	{
		return offsets[index];
	}
    
    public
    final
    void set(int index, int offset)
    {
        if(index >= 0 && index < count) {
            offsets[index] = offset;
        }
    }
	
	public
	final
	int size()
	{
		return count;
	}
	
}
