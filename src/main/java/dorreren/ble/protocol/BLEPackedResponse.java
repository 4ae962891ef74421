package dorreren.ble.protocol;

/**
 * Both callbacks share the uuid, ret, data, length and next parameters; only the id differs.
 */
public interface BLEPackedResponse {
    
    public void onValidLampResponse(byte[] uuid,boolean ret,byte[] data,int length,int lampid, boolean next);
    
    public void onCommandResponse(byte[] uuid, boolean ret, byte[] data,int length, int requestId, boolean next);
}
