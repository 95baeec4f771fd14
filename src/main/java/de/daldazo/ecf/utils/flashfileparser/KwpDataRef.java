package de.daldazo.ecf.utils.flashfileparser;

/**
 * A reference from a flash sequence to one of the data blocks of a flash file. The SGO parser
 * keeps the list of a sequence's references empty, so no reference is ever built.
 */
public class KwpDataRef {
}
