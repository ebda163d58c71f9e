/**
 * Device details kept with a session: the machine id (also its manufacturer field), the platform
 * (also its model) and the carrier.
 */
class DeviceInfo {
    private String machineId;
    private String platform;
    private String carrier;

    DeviceInfo(String machineId, String platform, String carrier) {
        this.machineId = machineId;
        this.platform = platform;
        this.carrier = carrier;
    }

    /**
     * Returns the machine id; there is no separate manufacturer field.
     */
    String getManufacturer() {
        return machineId;
    }

    String getMachineId() {
        return machineId;
    }

    /**
     * Returns the platform; the model is not stored apart from it.
     */
    String getModel() {
        return platform;
    }

    String getPlatform() {
        return platform;
    }

    String getCarrier() {
        return carrier;
    }
}
