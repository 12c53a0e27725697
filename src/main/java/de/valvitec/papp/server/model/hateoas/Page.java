/*
 * Holds one page of results with the paging totals; the list reference is kept as passed, not
 * copied, and no field changes after construction.
 */
package de.valvitec.papp.server.model.hateoas;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One page of a listing with the totals the server reported.
 */
public class Page<T> {
    @NotNull
    private final List<T> content;
    private final int totalPages;
    private final long totalElements;
    private final int size;
    /**
     * Zero-based page index: the directory test asks for page 0 first and gets number 1 for the
     * second page.
     */
    private final int number;

    public Page(@NotNull List<T> content, int totalPages, long totalElements, int size, int number) {
        this.content = content;
        this.totalPages = totalPages;
        this.totalElements = totalElements;
        this.size = size;
        this.number = number;
    }

    @NotNull
    public List<T> getContent() {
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
