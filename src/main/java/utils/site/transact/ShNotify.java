package utils.site.transact;

public class ShNotify {
    public static void main(String[] args)throws Exception{
        System.out.println("SHNotify v1.0");
        System.out.println("usage: shnotify <subject> <body>");

        // No argument check; fewer than two arguments throw ArrayIndexOutOfBoundsException right
        // after the usage line.
        String subject=args[0];
        String body=args[1];

        ShNotificationUtil util=new ShNotificationUtil("ShNotify");
        util.reportDefined(subject,body);
    }
}
