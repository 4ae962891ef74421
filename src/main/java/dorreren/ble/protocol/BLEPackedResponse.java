package dorreren.ble.protocol;

/**
 * Both callbacks share the targetAddress, signed, data, length and isRetranslation parameters;
 * only the fifth, deviceId or type, differs.
 */
public interface BLEPackedResponse {
    
    public void onValidLampResponse(byte[] targetAddress,boolean signed,byte[] data,int length,int deviceId, boolean isRetranslation);
    
    public void onCommandResponse(byte[] targetAddress, boolean signed, byte[] data,int length, int type, boolean isRetranslation);
}
