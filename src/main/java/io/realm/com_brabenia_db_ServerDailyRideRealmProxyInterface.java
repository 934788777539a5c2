/*
 * Interface through which Realm reads and writes the fields of ServerDailyRide. Each field has a
 * realmGet$ and realmSet$ pair whose types must match the stored column. Snap is a byte array, tag
 * and pubTransTypes are RealmList columns, and the rest are String, boolean, int, long or double
 * values.
 */
package io.realm;

/**
 * Field accessors of ServerDailyRide, as Realm's annotation processor declares them.
 */
public interface com_brabenia_db_ServerDailyRideRealmProxyInterface {
    public String realmGet$idx();
    public void realmSet$idx(String value);
    /**
     * The raw byte array of snap, stored as a binary column.
     */
    public byte[] realmGet$snap();
    public void realmSet$snap(byte[] value);
    public boolean realmGet$refresh();
    public void realmSet$refresh(boolean value);
    public int realmGet$tps();
    public void realmSet$tps(int value);
    public int realmGet$dur();
    public void realmSet$dur(int value);
    public int realmGet$dst();
    public void realmSet$dst(int value);
    public long realmGet$sdt();
    public void realmSet$sdt(long value);
    /**
     * A RealmList of primitives or Strings, not links to other objects.
     */
    public RealmList<String> realmGet$tag();
    public void realmSet$tag(RealmList<String> value);
    public double realmGet$avs();
    public void realmSet$avs(double value);
    public int realmGet$vid();
    public void realmSet$vid(int value);
    public double realmGet$cost();
    public void realmSet$cost(double value);
    public double realmGet$fuelConsumption();
    public void realmSet$fuelConsumption(double value);
    public RealmList<Integer> realmGet$pubTransTypes();
    public void realmSet$pubTransTypes(RealmList<Integer> value);
    public int realmGet$vehType();
    public void realmSet$vehType(int value);
    public int realmGet$rideCount();
    public void realmSet$rideCount(int value);
    public long realmGet$rideStartTs();
    public void realmSet$rideStartTs(long value);
}
