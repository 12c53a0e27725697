/*
 * Jackson fills the private fields directly, because getter and setter detection is turned off. A
 * field missing from the JSON keeps its Java default, so the totals then read as 0.
 */
package de.valvitec.papp.server.model.hateoas;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.papp.model.user.PappUserDTO;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * One page of users as the server sends it. A missing content list stays null.
 */
@JsonAutoDetect(fieldVisibility = ANY, setterVisibility = NONE, getterVisibility = NONE)
public class PappUsersPage {
    private List<PappUserDTO> content;
    private int totalPages;
    private long totalElements;
    private int size;
    private int number;

    /**
     * Unlike the _embedded resources, callers must check this for null before use.
     */
    @Nullable
    public List<PappUserDTO> getContent() {
        return content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getSize() {
        return size;
    }

    public int getNumber() {
        return number;
    }
}
