// Stand-in for Google Tag Manager v3's ContainerOpener: hands back an empty container at once, no network.
package com.google.tagmanager;

public class ContainerOpener {

    public enum OpenType { PREFER_NON_DEFAULT }

    public interface ContainerFuture {
        Container get();
    }

    public static ContainerFuture openContainer(TagManager tagManager, String containerId, OpenType openType, Long timeoutMillis) {
        final Container container = new Container();
        return new ContainerFuture() {
            @Override
            public Container get() {
                return container;
            }
        };
    }
}
