// Makes a Parcel: the first argument of a $ constructor is null.
class Post {
    public static void main(String[] args) {
        // After the null come Parcel's own arguments, so 400 is the grams.
        Parcel p = new $Parcel(null, "book", 400);
        System.out.println("name:     " + p.getName());
        System.out.println("grams:    " + p.getGrams());
        System.out.println("describe: " + p.describe());
        System.out.println("label:    " + p.label());
    }
}
