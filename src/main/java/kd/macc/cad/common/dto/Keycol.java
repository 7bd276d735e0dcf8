/*
 * The unique key of a calculation dimension combination: its text and the id it is kept under.
 */
package kd.macc.cad.common.dto;

public class Keycol {
    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
