package com.nordedex.plugins.stylizedDnaHelix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The team members shown on the splash screen: one per image file (PNG, JPEG or GIF) in the
 * resources/team folder, named after the file. A member whose image cannot be read is hidden.
 */
public class TeamMembers {
    private static final File FOLDER = new File("resources" + File.separator + "team");
    private static final List<Member> members = new ArrayList<Member>();

    private TeamMembers() {
    }

    /**
     * One team member.
     */
    public static final class Member {
        public final String name;
        public final BufferedImage image;
        public final boolean hidden;

        Member(String name, BufferedImage image) {
            this.name = name;
            this.image = image;
            this.hidden = image == null;
        }
    }

    /**
     * Reads the members from the team folder, in file name order, replacing any read before.
     */
    public static synchronized void load() {
        members.clear();
        File[] files = FOLDER.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|gif)"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            String name = fileName.substring(0, fileName.lastIndexOf('.'));
            BufferedImage image;
            try {
                image = ImageIO.read(file);
            } catch (IOException e) {
                image = null;
            }
            members.add(new Member(name, image));
        }
    }

    public static synchronized int getMemberCount() {
        return members.size();
    }

    public static synchronized Member getMember(int index) {
        return members.get(index);
    }
}
