/*
 * Response wrapper exposing one Attachment product through a public field.
 */
package app.ride.model;

import com.tornelix.gw.structs.Attachment;

public class ProductComponent extends ApiResponse  {
    public ProductComponent() {}
    public Attachment product;
}
