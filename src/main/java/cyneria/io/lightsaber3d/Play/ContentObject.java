package cyneria.io.lightsaber3d.Play;

/**
 * A plain data holder. Strings start as null and ints start as 0.
 */
public class ContentObject {
    public String objectId,nume, imageDefault;
    public int availabilityStatus,
            objectType;
    // Unlock cost in credits, as for the other shop items
    public int coin_value = 600;
}
