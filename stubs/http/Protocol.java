// Stand-in for the HTTP protocol versions a status line names.
package http;

public enum Protocol {
    HTTP_1_0,
    HTTP_1_1
}
