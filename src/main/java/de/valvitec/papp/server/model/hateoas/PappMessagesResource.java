package de.valvitec.papp.server.model.hateoas;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.papp.model.messages.PappMessageDTO;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * The object under _embedded. Only the field is bound; a missing content gives an empty list.
 */
@JsonAutoDetect(fieldVisibility = ANY, setterVisibility = NONE, getterVisibility = NONE)
public class PappMessagesResource {
    private List<PappMessageDTO> content = Collections.emptyList();

    @NotNull
    public List<PappMessageDTO> getContent() {
        return content;
    }
}
