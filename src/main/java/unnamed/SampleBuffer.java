/*
 * Keeps four DecodeState slots built for one ChannelHost, together with a public count; clear()
 * sets count to 0 and resets every slot, and the constructor ends by calling it.
 */
package unnamed;

class SampleBuffer {

    public int count; 
    public DecodeState[] slots;  
    private final ChannelHost source;

    public SampleBuffer(ChannelHost owner) {  
        source = owner;  
        count = 0;  
        slots = new DecodeState[4];  
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new DecodeState(source);
        }
        clear(); 
    }  

    public void clear() {  
        count = 0;  
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset(); 
        }
    }

}
