package utils.site.transact;

public class ShNotify {
    public static void main(String[] args)throws Exception{
        System.out.println("SHNotify v1.0");
        System.out.println("usage: shnotify <subject> <body>");

        // With fewer than two arguments, only the usage line above is shown and the tool exits.
        if(args.length<2){
            return;
        }
        String subject=args[0];
        String body=args[1];

        ShNotificationUtil util=new ShNotificationUtil("ShNotify");
        util.reportDefined(subject,body);
    }
}
